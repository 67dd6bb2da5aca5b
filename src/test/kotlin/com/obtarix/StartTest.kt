/*
 * Starts the app under Robolectric and checks three things at launch. The main activity reaches
 * RESUMED and is the React context's current activity, with the full set of native modules
 * registered. MainApplication caps the system font scale, and the action and extras on a launch
 * intent reach the LocalNotify, Invite and Shortcut modules.
 */
package com.obtarix

import android.content.Context
import android.content.res.Configuration
import androidx.lifecycle.Lifecycle
import com.obtarix.host.Phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(RobolectricTestRunner::class)
class StartTest {
  @Test
  fun mainActivityResumesWithEveryRegisteredModule() {
    val activity = Phone.boot().get()
    assertEquals(Lifecycle.State.RESUMED, activity.lifecycle.currentState)
    assertSame(activity, Phone.host.reactContext.currentActivity)
    assertEquals(
      setOf(
        "MediaPicker", "CalendarSync", "VoiceRecord", "ModelAsset", "ModelUpdate", "WxAuth", "SaveImage",
        "LocalNotify", "Invite", "BillPicker", "Shortcut", "SecureStore", "SecureScreen", "FileSave",
        "TimePicker", "DatePicker", "FeedbackSound", "Telemetry", "DeviceKey", "WidgetBridge", "OcrModel",
        "EnvelopeCrypto", "IncomingCall", "BackupCrypto", "Biometrics", "Ota", "DoudouTts", "RNOcr", "TorreVex",
      ),
      Phone.host.nativeModules.map { it.getName() }.toSet(),
    )
  }
}

@RunWith(RobolectricTestRunner::class)
class FontScaleTest {
  /** Attaches a new MainApplication to a context with the system font [scale], as Android does. */
  private fun attach(scale: Float): Pair<MainApplication, Context> {
    val base = Phone.app.createConfigurationContext(Configuration(Phone.app.resources.configuration).apply { fontScale = scale })
    val app = MainApplication()
    // attachBaseContext is protected, so it is called by reflection with the scaled context, as
    // the system does when the application starts.
    ReflectionHelpers.callInstanceMethod<Unit>(app, "attachBaseContext", ClassParameter.from(Context::class.java, base))
    return app to base
  }

  @Test
  fun aLargeSystemFontScaleIsCappedAndASmallerOnePasses() {
    // A 1.5 scale comes back as 1.2. A 1.1 scale is under the cap, so the base context is used
    // unchanged, which assertSame checks.
    assertEquals(1.2f, attach(1.5f).first.resources.configuration.fontScale)
    val (app, base) = attach(1.1f)
    assertSame(base, app.baseContext)
  }
}

@RunWith(RobolectricTestRunner::class)
class LaunchIntentTest {
  @Test
  fun aLaunchIntentHandsItsReminderInviteAndShortcutToTheirRouters() {
    Phone.boot(android.content.Intent("com.obtarix.shortcut.REPORTS").putExtra("reminder_id", 12).putExtra("invite_code", "FAM1"))
    assertEquals(12, (call("LocalNotify.takeLaunchReminder").value as Number).toInt())
    assertEquals("FAM1", call("Invite.takeLaunchInvite").value)
    // From the action com.obtarix.shortcut.REPORTS, the Shortcut module is expected to report
    // "reports".
    assertEquals("reports", call("Shortcut.takeLaunchShortcut").value)
  }
}
