/*
 * Calls DeviceKey.generate twice on a booted phone and checks its JSON reply. publicKey is Base64
 * X.509 DER that must parse as an EC public key, tier names where the key lives, and deviceId is
 * 64 lowercase hex characters. The second call must return exactly the same JSON, so the key is
 * kept after the first call rather than made again.
 */
package com.obtarix.device

import android.util.Base64
import com.obtarix.call
import com.obtarix.host.Phone
import com.obtarix.json
import java.security.KeyFactory
import java.security.interfaces.ECPublicKey
import java.security.spec.X509EncodedKeySpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeviceKeyModuleTest {
  @Test
  fun generatesOneP256KeyAndKeepsIt() {
    Phone.boot()
    val first = call("DeviceKey.generate").json
    val der = Base64.decode(first.getString("publicKey"), Base64.NO_WRAP)
    val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(der)) as ECPublicKey
    // A curve order of 256 bits matches a P-256 key.
    assertEquals(256, key.params.order.bitLength())
    // No StrongBox and no secure hardware here: the key is a software one.
    assertEquals("software", first.getString("tier"))
    // 64 hex digits are 32 bytes.
    assertTrue(first.getString("deviceId").matches(Regex("[0-9a-f]{64}")))
    assertEquals(first.toString(), call("DeviceKey.generate").json.toString())
  }
}
