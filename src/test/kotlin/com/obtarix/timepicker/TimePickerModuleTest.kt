/*
 * Drives the time-picker bridge through the dialog it shows. A pick opens a 24-hour
 * TimePickerDialog seeded from the initial time, and its pending answer settles on the positive
 * button, on cancel, or when the activity is destroyed. A second pick while one is open is refused
 * as busy, and a pick with no activity is refused with its own code.
 */
package com.obtarix.timepicker

import android.app.TimePickerDialog
import android.content.DialogInterface
import com.obtarix.call
import com.obtarix.host.Phone
import com.obtarix.idle
import com.obtarix.inLocale
import com.obtarix.send
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class TimePickerModuleTest {
  private val controller = Phone.boot()

  /**
   * Sends the pick without waiting for its answer and idles so the dialog is shown. It returns the
   * still-unsettled answer paired with the latest dialog.
   */
  private fun open(initial: String?): Pair<com.obtarix.host.Answer, TimePickerDialog> {
    val answer = send("TimePicker.pick", initial)
    idle()
    return answer to ShadowDialog.getLatestDialog() as TimePickerDialog
  }

  @Test
  fun showsA24HourDialogAndResolvesTheSetTime() {
    val (answer, dialog) = open("7:05")
    val shadow = shadowOf(dialog)
    assertTrue(shadow.is24HourView)
    assertEquals(7 to 5, shadow.hourOfDay to shadow.minute)
    assertEquals("E_TIME_BUSY", call("TimePicker.pick", "8:00").code)
    dialog.updateTime(21, 30)
    // A phone set to Arabic digits still hands JavaScript Latin ones.
    inLocale("ar-u-nu-arab") {
      dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
      idle()
    }
    assertEquals("21:30", answer.value)
  }

  @Test
  fun aScreenDestroyedWhileThePickerIsOpenSettlesIt() {
    val (answer, _) = open("8:00")
    controller.pause().stop().destroy()
    idle()
    assertTrue(answer.settled)
    assertNull(answer.value)
    Phone.boot()
    assertTrue("a later pick is not refused as busy", !send("TimePicker.pick", "8:00").settled)
  }

  @Test
  fun cancelResolvesNullAndBadInputFallsBackToNine() {
    // Hour 24 is out of range for a 24-hour picker, so the dialog opens at the 9:00 fallback
    // instead.
    val (answer, dialog) = open("24:00")
    assertEquals(9 to 0, shadowOf(dialog).hourOfDay to shadowOf(dialog).minute)
    dialog.cancel()
    idle()
    assertTrue(answer.settled)
    assertNull(answer.value)
    controller.pause().stop().destroy()
    assertEquals("E_TIME_NO_ACTIVITY", call("TimePicker.pick", "8:00").code)
  }
}
