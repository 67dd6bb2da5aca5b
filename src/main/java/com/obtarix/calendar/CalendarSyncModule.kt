/*
 * Writes and deletes system calendar events for React Native through the CalendarContract
 * provider. addEvent validates the JS options, gets a target from ensureWritableCalendar, inserts
 * the event plus a best-effort alert reminder, and resolves with the event id and calendar name.
 * ensureWritableCalendar prefers a writable primary calendar, then any writable one, and creates a
 * local calendar only when none exists. Every failure becomes a promise rejection worded by
 * explain.
 */
package com.obtarix.calendar

import android.content.ContentUris
import android.content.ContentValues
import android.provider.CalendarContract
import android.text.TextUtils
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import java.util.TimeZone

/**
 * 日历同步：通过系统 CalendarProvider 写入事件。
 *
 * 写入前先找一本可写的日历：没有就用 CalendarContract.Calendars 自建一本"LOCAL"账号
 * 下的日历。
 */
class CalendarSyncModule(private val ctx: ReactApplicationContext) :
  ReactContextBaseJavaModule(ctx) {

  override fun getName(): String = "CalendarSync"

  /**
   * Bad arguments get their own rejection code; every other failure shares the calendar code.
   */
  private companion object {
    const val CALENDAR_NAME = "我家一本账"
    const val E_BAD_ARGS = "E_CAL_BAD_ARGS"
    const val E_CALENDAR = "E_CALENDAR_FAILED"
  }

  @ReactMethod
  fun addEvent(options: ReadableMap, promise: Promise) {
    try {
      val title = options.getString("title").orEmpty()
      if (TextUtils.isEmpty(title)) {
        promise.reject(E_BAD_ARGS, "这条提醒没有标题，加不进日历")
        return
      }
      // A missing startMs makes getDouble throw, which the outer catch rejects; the double is
      // truncated to whole milliseconds.
      val startMs = options.getDouble("startMs").toLong()
      val endMs = if (options.hasKey("endMs") && !options.isNull("endMs")) {
        options.getDouble("endMs").toLong()
      } else {
        startMs + 30 * 60 * 1000 // 没给结束就记 30 分钟
      }
      val notes = if (options.hasKey("notes") && !options.isNull("notes")) {
        options.getString("notes")
      } else {
        null
      }

      val (calId, calName) = ensureWritableCalendar()
      val values = ContentValues().apply {
        put(CalendarContract.Events.DTSTART, startMs)
        // An end that is not after the start is replaced as well: start 1,000 and end 1,000 give
        // DTEND 1,801,000.
        put(CalendarContract.Events.DTEND, if (endMs > startMs) endMs else startMs + 30 * 60 * 1000)
        put(CalendarContract.Events.TITLE, title)
        // Empty or null notes leave DESCRIPTION unset.
        if (!TextUtils.isEmpty(notes)) put(CalendarContract.Events.DESCRIPTION, notes)
        put(CalendarContract.Events.CALENDAR_ID, calId)
        put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().id)
      }
      // A null Uri means the provider refused the row, which ends as an E_CALENDAR rejection.
      val uri = ctx.contentResolver.insert(CalendarContract.Events.CONTENT_URI, values)
        ?: throw IllegalStateException("系统日历没收下这条事件")
      val eventId = ContentUris.parseId(uri)

      // 再给一条"事件发生时"提醒，没有也不算失败
      try {
        val rem = ContentValues().apply {
          put(CalendarContract.Reminders.EVENT_ID, eventId)
          // Zero minutes fires the alert at the event start.
          put(CalendarContract.Reminders.MINUTES, 0)
          put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT)
        }
        ctx.contentResolver.insert(CalendarContract.Reminders.CONTENT_URI, rem)
      } catch (_: Exception) { }

      // The id is returned as a string; removeEvent parses it back with toLong.
      promise.resolve(Arguments.createMap().apply {
        putString("eventId", eventId.toString())
        putString("calendarName", calName)
      })
    } catch (e: Exception) {
      promise.reject(E_CALENDAR, explain(e))
    }
  }

  @ReactMethod
  fun removeEvent(eventId: String, promise: Promise) {
    try {
      val id = eventId.toLong()
      ctx.contentResolver.delete(
        CalendarContract.Events.CONTENT_URI,
        "${CalendarContract.Events._ID}=?",
        arrayOf(id.toString())
      )
      // The deleted row count is not checked, so an id that matches no event still resolves true.
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject(E_CALENDAR, explain(e))
    }
  }

  /**
   * Permission failures, seen as a SecurityException or a Permission Denial message, get a hint to
   * enable calendar access; a blank message gets a generic retry text; anything else passes
   * through unchanged.
   */
  private fun explain(e: Exception): String {
    val msg = e.message.orEmpty()
    return when {
      msg.contains("Permission Denial") || e is SecurityException ->
        "日历权限被关掉了。可以在系统设置里给「我家一本账」打开日历权限，再来一次。"
      msg.isBlank() -> "系统日历那边没成功，稍后再试"
      else -> msg
    }
  }

  /**
   * 返回 (calendarId, displayName)。
   * 优先返回可写的主日历，否则返回第一本可写日历；
   * 一本都没有就用 CalendarContract.Calendars 自建本地日历。
   */
  private fun ensureWritableCalendar(): Pair<Long, String> {
    val projection = arrayOf(
      CalendarContract.Calendars._ID,
      CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
      CalendarContract.Calendars.IS_PRIMARY,
    )
    // CAL_ACCESS_CONTRIBUTOR=500，>=500 可写
    val selection = "${CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL} >= ?"
    var firstWritable: Pair<Long, String>? = null
    // A null cursor counts as no calendars; returning from inside use still closes the cursor.
    ctx.contentResolver.query(
      CalendarContract.Calendars.CONTENT_URI,
      projection,
      selection,
      arrayOf("${CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR}"),
      null
    )?.use { c ->
      while (c.moveToNext()) {
        val id = c.getLong(0)
        val name = c.getString(1) ?: "系统日历"
        // The first primary calendar wins at once; a null IS_PRIMARY counts as not primary.
        val primary = !c.isNull(2) && c.getInt(2) == 1
        if (primary) return Pair(id, name)
        if (firstWritable == null) firstWritable = Pair(id, name)
      }
    }
    firstWritable?.let { return it }

    // 一本可写日历都没有：自建一本本地日历
    val uri = CalendarContract.Calendars.CONTENT_URI.buildUpon()
      .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
      .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, "LOCAL")
      .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
      .build()
    // Creating a calendar needs the sync-adapter URI with a matching account name and type. Owner
    // access is above contributor, so later queries find this calendar instead of creating
    // another.
    val values = ContentValues().apply {
      put(CalendarContract.Calendars.ACCOUNT_NAME, "LOCAL")
      put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
      put(CalendarContract.Calendars.NAME, "yibenzhang-local")
      put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, CALENDAR_NAME)
      put(CalendarContract.Calendars.CALENDAR_COLOR, 0xFF5B7FB5.toInt())
      put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER)
      put(CalendarContract.Calendars.OWNER_ACCOUNT, "LOCAL")
      put(CalendarContract.Calendars.VISIBLE, 1)
      put(CalendarContract.Calendars.SYNC_EVENTS, 1)
    }
    val created = ctx.contentResolver.insert(uri, values)
      ?: throw IllegalStateException("系统里没有可写的日历，也没能新建一个")
    return Pair(ContentUris.parseId(created), CALENDAR_NAME)
  }
}
