/*
 * Drives the DatePicker.pick bridge call on a Robolectric phone and inspects the DatePickerDialog
 * it opens. The open helper sends the call, runs queued main-thread work with idle() so the dialog
 * is shown, and returns the still-pending answer with the latest dialog. Tests cover the initial
 * day and the max bound, the busy refusal while a dialog is up, the reply format under an
 * Arabic-digit locale, settling when the screen is destroyed, and the fallback to today for a day
 * that does not exist.
 */
package com.obtarix.datepicker

import android.app.DatePickerDialog
import android.content.DialogInterface
import com.obtarix.call
import com.obtarix.host.Phone
import com.obtarix.idle
import com.obtarix.inLocale
import com.obtarix.send
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class DatePickerModuleTest {
  private val controller = Phone.boot()

  /**
   * The dialog is read only after idle(), because the module shows it through main-thread work
   * that has not run when send returns.
   */
  private fun open(initial: String?, max: String?): Pair<com.obtarix.host.Answer, DatePickerDialog> {
    val answer = send("DatePicker.pick", initial, max)
    idle()
    return answer to ShadowDialog.getLatestDialog() as DatePickerDialog
  }

  @Test
  fun resolvesThePickedDayWithinTheMax() {
    val (answer, dialog) = open("2024-03-05", "2024-12-31")
    // The shadow reports a zero-based month as Calendar does, so "2024-03-05" reads as 2024, 2, 5.
    assertEquals(listOf(2024, 2, 5), shadowOf(dialog).let { listOf(it.year, it.monthOfYear, it.dayOfMonth) })
    // The max date is the last millisecond of the max day in the default time zone: "2024-12-31"
    // gives month 11, 23:59:59.999.
    val endOfMax = Calendar.getInstance().apply { set(2024, 11, 31, 23, 59, 59); set(Calendar.MILLISECOND, 999) }
    assertEquals(endOfMax.timeInMillis, dialog.datePicker.maxDate)
    // A second pick while the first dialog is still open is refused at once with E_DATE_BUSY.
    assertEquals("E_DATE_BUSY", call("DatePicker.pick", null, null).code)
    // Month 5 here is zero-based, which is why the expected reply is "2024-06-09".
    dialog.updateDate(2024, 5, 9)
    // A phone set to Arabic digits still hands JavaScript Latin ones.
    inLocale("ar-u-nu-arab") {
      dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
      idle()
    }
    assertEquals("2024-06-09", answer.value)
  }

  @Test
  fun aScreenDestroyedWhileThePickerIsOpenSettlesIt() {
    val (answer, _) = open(null, null)
    // Only the activity is torn down; the dialog is never dismissed by the test.
    controller.pause().stop().destroy()
    idle()
    assertTrue(answer.settled)
    assertNull(answer.value)
    // A fresh boot must not inherit the busy state: the new pick stays unsettled, waiting on its
    // own dialog.
    Phone.boot()
    assertTrue("a later pick is not refused as busy", !send("DatePicker.pick", null, null).settled)
  }

  @Test
  fun anImpossibleDayOpensTodayAndCancelResolvesNull() {
    // February 30 2023 does not exist, so the dialog opens on the current date.
    val (answer, dialog) = open("2023-02-30", null)
    val today = Calendar.getInstance()
    assertEquals(listOf(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH)),
      shadowOf(dialog).let { listOf(it.year, it.monthOfYear, it.dayOfMonth) })
    // Cancelling settles the answer with null rather than with an error code.
    dialog.cancel()
    idle()
    assertTrue(answer.settled)
    assertNull(answer.value)
  }
}
