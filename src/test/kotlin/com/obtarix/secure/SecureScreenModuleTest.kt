/*
 * SecureScreen.setSecure sets or clears FLAG_SECURE on the current activity's window, and once the
 * activity is destroyed it is refused with E_SECURE_NO_ACTIVITY.
 */
package com.obtarix.secure

import android.view.WindowManager.LayoutParams.FLAG_SECURE
import com.obtarix.call
import com.obtarix.host.Phone
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SecureScreenModuleTest {
  @Test
  fun setsAndClearsFlagSecure() {
    val controller = Phone.boot()
    val window = controller.get().window
    assertEquals(true, call("SecureScreen.setSecure", true).value)
    // Masking with FLAG_SECURE isolates that one bit from the other window flags.
    assertEquals(FLAG_SECURE, window.attributes.flags and FLAG_SECURE)
    call("SecureScreen.setSecure", false)
    assertEquals(0, window.attributes.flags and FLAG_SECURE)
    controller.pause().stop().destroy()
    assertEquals("E_SECURE_NO_ACTIVITY", call("SecureScreen.setSecure", true).code)
  }
}
