/*
 * Boots the app from a shortcut intent and checks that JavaScript can take its name once. It then
 * feeds the running activity new intents, expecting only the shortcut one to raise an event and be
 * taken.
 */
package com.obtarix.shortcut

import android.content.Intent
import com.obtarix.MainActivity
import com.obtarix.call
import com.obtarix.host.Phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShortcutModuleTest {
  @Test
  fun shortcutActionsReachJsAndAPlainLaunchIsIgnored() {
    val controller = Phone.boot(Intent("com.obtarix.shortcut.RECORDS"))
    assertEquals("records", call("Shortcut.takeLaunchShortcut").value)
    // A second take returns null, so the pending shortcut is cleared once it is read.
    assertNull(call("Shortcut.takeLaunchShortcut").value)

    val events = mutableListOf<Pair<String, Any?>>()
    Phone.host.onDeviceEvent = { name, data -> events += name to data }
    controller.newIntent(Intent(Intent.ACTION_MAIN).setClass(Phone.app, MainActivity::class.java))
    controller.newIntent(Intent("com.obtarix.shortcut.ADD"))
    assertEquals(listOf("ybzShortcut" to "add"), events)
    assertEquals("add", call("Shortcut.takeLaunchShortcut").value)
  }
}
