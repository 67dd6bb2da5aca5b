/*
 * Checks the Biometrics module against Robolectric's BiometricManager and BiometricPrompt shadows.
 * getStatus maps sensor states to codes. authenticate settles from the shadow prompt's success or
 * error, refuses a second prompt while one is open, and fails once the activity is gone.
 */
package com.obtarix.biometric

import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import com.obtarix.call
import com.obtarix.host.Phone
import com.obtarix.idle
import com.obtarix.json
import com.obtarix.send
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

@RunWith(RobolectricTestRunner::class)
class BiometricsModuleTest {
  private val controller = Phone.boot()
  private val sensor: ShadowBiometricManager = Shadow.extract(Phone.app.getSystemService(BiometricManager::class.java))

  @Test
  fun statusFollowsTheSensor() {
    fun code() = call("Biometrics.getStatus").json.getString("code")
    sensor.setCanAuthenticate(true)
    val ok = call("Biometrics.getStatus").json
    assertEquals(listOf(true, true, "ok"), listOf(ok.getBoolean("available"), ok.getBoolean("enrolled"), ok.getString("code")))
    sensor.setCanAuthenticate(false)
    assertEquals("no_hardware", code())
    sensor.setAuthenticatorType(BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED)
    assertEquals("none_enrolled", code())
  }

  @Test
  fun authenticateSettlesFromTheSensor() {
    sensor.setCanAuthenticate(true)
    val ok = send("Biometrics.authenticate", "解锁", null, null)
    // idle runs the queued main-thread work, so the prompt session is open before the next steps
    // touch it.
    idle()
    assertEquals("E_BIOMETRIC_BUSY", call("Biometrics.authenticate", null, null, null).code)
    ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
    idle()
    assertEquals(true, ok.value)

    val no = send("Biometrics.authenticate", null, null, "用密码")
    idle()
    // Pressing the negative button ends the prompt with an error that the module reports as
    // E_BIOMETRIC_CANCELED.
    ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_NEGATIVE_BUTTON, "用密码")
    idle()
    assertEquals("E_BIOMETRIC_CANCELED", no.code)

    // Pausing, stopping and destroying the activity leaves the module no activity to show a prompt
    // on.
    controller.pause().stop().destroy()
    assertEquals("E_BIOMETRIC_NO_ACTIVITY", call("Biometrics.authenticate", null, null, null).code)
  }
}
