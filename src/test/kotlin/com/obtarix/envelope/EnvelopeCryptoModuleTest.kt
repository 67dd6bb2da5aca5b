/*
 * Runs two EnvelopeCryptoModule instances as the two ends of an exchange: the one the host
 * registered and a second one built straight from the package. run makes an Answer, passes it as
 * the promise to a module method and returns it; the tests read value or code right away, so these
 * methods settle before they return. Checked are key agreement both ways, the sealed size,
 * rejection of altered data and of oversize input, that seal needs a derived key, and that reset
 * drops the keypair.
 */
package com.obtarix.envelope

import android.util.Base64
import com.obtarix.host.Answer
import com.obtarix.host.Phone
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EnvelopeCryptoModuleTest {
  init { Phone.boot() }

  private val phone = Phone.host.module("EnvelopeCrypto") as EnvelopeCryptoModule
  /**
   * A separate instance holds its own keypair and derived key, independent of the phone side.
   */
  private val server = EnvelopeCryptoPackage().createNativeModules(Phone.host.reactContext).single() as EnvelopeCryptoModule

  private fun run(block: (Answer) -> Unit) = Answer().also(block)
  private fun b64(s: ByteArray) = Base64.encodeToString(s, Base64.NO_WRAP)

  @Test
  fun twoSidesDeriveOneKeyAndOpenWhatTheOtherSealed() {
    val a = run { phone.newKeypair(it) }.value as String
    val b = run { server.newKeypair(it) }.value as String
    assertEquals(true, run { phone.derive(b, it) }.value)
    // The server's derive result is not checked; only that it can open what the phone sealed.
    run { server.derive(a, it) }
    val sealed = run { phone.seal(b64(ByteArray(100) { i -> i.toByte() }), it) }.value as String
    val wire = Base64.decode(sealed, Base64.NO_WRAP)
    // 100 plaintext bytes seal to 12 + 16 + 128 = 156 bytes, so the sealed length does not track
    // the plaintext length byte for byte.
    assertEquals(12 + 16 + 128, wire.size)
    assertEquals((0 until 100).map { it.toByte() }, Base64.decode(run { server.open(sealed, it) }.value as String, Base64.NO_WRAP).toList())

    // Changing one byte at offset 40, inside the sealed body, must make open fail instead of
    // returning altered plaintext.
    wire[40] = (wire[40] + 1).toByte()
    assertEquals("E_ENVELOPE_OPEN", run { server.open(b64(wire), it) }.code)
    // The two length bytes cannot hold more than 65535: a longer plaintext is refused, not cut.
    assertEquals("E_ENVELOPE_SEAL", run { phone.seal(b64(ByteArray(70_000)), it) }.code)
  }

  @Test
  fun sealNeedsADerivedKeyAndResetForgetsIt() {
    // With no keypair and no derived key, seal fails with E_ENVELOPE_SEAL.
    assertEquals("E_ENVELOPE_SEAL", run { phone.seal("AA==", it) }.code)
    val b = run { server.newKeypair(it) }.value as String
    run { phone.newKeypair(it) }
    // reset after newKeypair forgets the local keypair, so derive has nothing to combine with the
    // peer key.
    run { phone.reset(it) }
    assertEquals("E_ENVELOPE_DERIVE", run { phone.derive(b, it) }.code)
  }
}
