/*
 * Drives the BackupCrypto module through the bridge. A PBKDF2 key is derived from a password and a
 * fixed salt of sixteen 7-bytes, then used to seal and open data bound to associated data. The
 * digest, random-byte and argument checks are also exercised. All binary values cross the bridge
 * as Base64 without line breaks.
 */
package com.obtarix.backup

import android.util.Base64
import com.obtarix.call
import com.obtarix.host.Phone
import com.obtarix.json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BackupCryptoModuleTest {
  init { Phone.boot() }

  private val salt = Base64.encodeToString(ByteArray(16) { 7 }, Base64.NO_WRAP)
  private fun bytes(b64: Any?) = Base64.decode(b64 as String, Base64.NO_WRAP)

  @Test
  fun aPasswordKeySealsAndOpensOnlyWithTheSameAad() {
    val k = call("BackupCrypto.pbkdf2", "恢复码-2024", salt, 5000, 256).json
    assertEquals("pbkdf2-sha256", k.getString("kdf"))
    // The last pbkdf2 argument is a length in bits: 256 gives a 32-byte key.
    assertEquals(32, bytes(k.getString("key")).size)
    // Out-of-range iterations are raised to 10 000, so the same inputs give the same key.
    assertEquals(k.getString("key"), call("BackupCrypto.pbkdf2", "恢复码-2024", salt, 10_000, 256).json.getString("key"))
    val key = k.getString("key")

    val plain = Base64.encodeToString("账本备份".toByteArray(), Base64.NO_WRAP)
    val sealed = call("BackupCrypto.seal", key, plain, "v1").value
    assertEquals(plain, call("BackupCrypto.open", key, sealed, "v1").value)
    // Opening needs both the same associated data and the same key used for sealing; a mismatch in
    // either is reported as E_BK_OPEN.
    assertEquals("E_BK_OPEN", call("BackupCrypto.open", key, sealed, "v2").code)
    val other = call("BackupCrypto.pbkdf2", "别的码", salt, 10_000, 256).json.getString("key")
    assertNotEquals(key, other)
    assertEquals("E_BK_OPEN", call("BackupCrypto.open", other, sealed, "v1").code)
  }

  @Test
  fun digestsRandomBytesAndArgumentChecks() {
    assertEquals("2cf24dba5fb0a30e26e83b2ac5b9e29e1b161e5c1fa7425e73043362938b9824", call("BackupCrypto.sha256", "aGVsbG8=").value)
    // The requested length is clamped: 0 yields 1 byte and 1000 yields 256.
    assertEquals(1, bytes(call("BackupCrypto.randomBytes", 0).value).size)
    assertEquals(256, bytes(call("BackupCrypto.randomBytes", 1000).value).size)
    assertEquals("E_BK_ARG", call("BackupCrypto.pbkdf2", "", salt, 10_000, 256).code)
    val short = Base64.encodeToString(ByteArray(16), Base64.NO_WRAP)
    // A 16-byte key is refused by seal with E_BK_ARG rather than used.
    assertEquals("E_BK_ARG", call("BackupCrypto.seal", short, "AA==", "").code)
  }
}
