// Stand-in for the phone's Calendar provider (CalendarContract), which Robolectric lacks (a system
// part, not rebuilt): calendars, events and reminders in SQLite. See README, "Stand-ins".
package com.obtarix.host.device

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.UriMatcher
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import android.provider.CalendarContract.AUTHORITY
import android.provider.CalendarContract.Calendars
import android.provider.CalendarContract.Events
import android.provider.CalendarContract.Reminders

class CalendarProviderStandIn : ContentProvider() {
  private lateinit var db: SQLiteOpenHelper
  private val tables = UriMatcher(UriMatcher.NO_MATCH).apply {
    addURI(AUTHORITY, "calendars", 0); addURI(AUTHORITY, "calendars/#", 0)
    addURI(AUTHORITY, "events", 1); addURI(AUTHORITY, "events/#", 1)
    addURI(AUTHORITY, "reminders", 2); addURI(AUTHORITY, "reminders/#", 2)
  }

  override fun onCreate(): Boolean {
    db = object : SQLiteOpenHelper(context, "calendar-standin.db", null, 1) {
      override fun onCreate(d: SQLiteDatabase) {
        // Only these columns exist, so writing any other column that the phone's calendar has
        // makes SQLite fail here.
        d.execSQL(
          "CREATE TABLE Calendars (_id INTEGER PRIMARY KEY, ${Calendars.ACCOUNT_NAME}, ${Calendars.ACCOUNT_TYPE}, " +
            "${Calendars.NAME}, ${Calendars.CALENDAR_DISPLAY_NAME}, ${Calendars.CALENDAR_COLOR} INTEGER, " +
            "${Calendars.CALENDAR_ACCESS_LEVEL} INTEGER, ${Calendars.OWNER_ACCOUNT}, ${Calendars.VISIBLE} INTEGER, " +
            "${Calendars.SYNC_EVENTS} INTEGER, ${Calendars.IS_PRIMARY} INTEGER)"
        )
        d.execSQL(
          "CREATE TABLE Events (_id INTEGER PRIMARY KEY, ${Events.CALENDAR_ID} INTEGER, ${Events.TITLE}, " +
            "${Events.DESCRIPTION}, ${Events.DTSTART} INTEGER, ${Events.DTEND} INTEGER, ${Events.EVENT_TIMEZONE})"
        )
        d.execSQL(
          "CREATE TABLE Reminders (_id INTEGER PRIMARY KEY, ${Reminders.EVENT_ID} INTEGER, " +
            "${Reminders.MINUTES} INTEGER, ${Reminders.METHOD} INTEGER)"
        )
      }

      override fun onUpgrade(d: SQLiteDatabase, from: Int, to: Int) {}
    }
    return true
  }

  private fun table(uri: Uri) = when (tables.match(uri)) {
    0 -> "Calendars"
    1 -> "Events"
    2 -> "Reminders"
    else -> throw IllegalArgumentException("unknown calendar uri $uri")
  }

  /** A uri that ends in an id narrows the selection to that row. */
  private fun where(uri: Uri, selection: String?, args: Array<String>?): Pair<String?, Array<String>?> {
    val id = uri.lastPathSegment?.toLongOrNull() ?: return selection to args
    val sel = if (selection.isNullOrEmpty()) "_id=?" else "($selection) AND _id=?"
    return sel to ((args ?: emptyArray()) + id.toString())
  }

  override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?) =
    where(uri, selection, args).let { (s, a) -> db.readableDatabase.query(table(uri), projection, s, a, null, null, sortOrder) }

  override fun insert(uri: Uri, values: ContentValues?): Uri {
    val table = table(uri)
    if (table == "Calendars" && uri.getQueryParameter(android.provider.CalendarContract.CALLER_IS_SYNCADAPTER) != "true") {
      throw IllegalArgumentException("only a sync adapter may create a calendar")
    }
    // No column is checked: an event without a start, a time zone or a calendar is stored, where
    // the phone's calendar rejects it.
    val id = db.writableDatabase.insertOrThrow(table, null, values)
    return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id)
  }

  override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) =
    where(uri, selection, args).let { (s, a) -> db.writableDatabase.update(table(uri), values, s, a) }

  override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int {
    val (s, a) = where(uri, selection, args)
    val d = db.writableDatabase
    if (table(uri) == "Events") {
      // A deleted event takes its reminders with it.
      d.delete("Reminders", "${Reminders.EVENT_ID} IN (SELECT _id FROM Events${if (s == null) "" else " WHERE $s"})", a)
    }
    // Rows go at once, whereas the phone's calendar only marks an event deleted when the caller is
    // not a sync adapter.
    return d.delete(table(uri), s, a)
  }

  override fun getType(uri: Uri): String? = null
}
