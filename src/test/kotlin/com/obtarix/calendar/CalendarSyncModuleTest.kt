/*
 * Checks CalendarSync against the calendar provider. Adding events creates one local calendar on
 * first use and writes each event with one reminder row. Removing an event by id deletes only that
 * event, and bad arguments are refused with error codes.
 */
package com.obtarix.calendar

import android.provider.CalendarContract.Calendars
import android.provider.CalendarContract.Events
import android.provider.CalendarContract.Reminders
import com.obtarix.call
import com.obtarix.host.Phone
import com.obtarix.json
import com.obtarix.obj
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CalendarSyncModuleTest {
  /**
   * Returns every row of uri, ordered by _id, as the string values of the given columns.
   */
  private fun rows(uri: android.net.Uri, vararg cols: String): List<List<String?>> =
    Phone.app.contentResolver.query(uri, arrayOf(*cols), null, null, "_id")!!.use { c ->
      generateSequence { if (c.moveToNext()) cols.indices.map { c.getString(it) } else null }.toList()
    }

  @Test
  fun addsEventsToOneLocalCalendarAndRemovesThem() {
    Phone.boot()
    val start = 1_800_000_000_000L
    val first = call("CalendarSync.addEvent", obj("title" to "交水费", "startMs" to start, "notes" to "物业")).json
    assertEquals("我家一本账", first.getString("calendarName"))
    val second = call("CalendarSync.addEvent", obj("title" to "还信用卡", "startMs" to start, "endMs" to start - 1)).json

    assertEquals(listOf(listOf("我家一本账")), rows(Calendars.CONTENT_URI, Calendars.CALENDAR_DISPLAY_NAME))
    val halfHour = (start + 30 * 60 * 1000).toString()
    // Both events end 30 minutes after start. The first gives no end, and the second gives an end
    // 1 ms before start, which is not used.
    assertEquals(
      listOf(listOf("交水费", halfHour, "物业"), listOf("还信用卡", halfHour, null)),
      rows(Events.CONTENT_URI, Events.TITLE, Events.DTEND, Events.DESCRIPTION),
    )
    assertEquals(2, rows(Reminders.CONTENT_URI, Reminders.EVENT_ID).size)

    assertEquals(true, call("CalendarSync.removeEvent", first.getString("eventId")).value)
    assertEquals(listOf(listOf(second.getString("eventId"))), rows(Events.CONTENT_URI, Events._ID))
  }

  @Test
  fun blankTitleAndBadIdReject() {
    Phone.boot()
    assertEquals("E_CAL_BAD_ARGS", call("CalendarSync.addEvent", obj("title" to "", "startMs" to 1.0)).code)
    // A refused add leaves no calendar behind.
    assertEquals(0, rows(Calendars.CONTENT_URI, Calendars._ID).size)
    // An id that is not a number fails with E_CALENDAR_FAILED.
    assertEquals("E_CALENDAR_FAILED", call("CalendarSync.removeEvent", "abc").code)
  }
}
