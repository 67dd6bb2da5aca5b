/*
 * Tests the LocalNotify module end to end. schedule sets an exact alarm and keeps a copy of the
 * reminder in the SharedPreferences returned by LocalNotifyModule.store, under "s_" plus the id.
 * Firing the alarm posts a notification on channel ybz_local and removes that copy, and tapping
 * the notification reopens MainActivity, which emits ybzReminderTapped and holds the id for
 * takeLaunchReminder. Other tests cover immediate posting for past times, cancel and cancelAll,
 * re-arming after a boot, and the permission queries.
 */
package com.obtarix.notify

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.provider.Settings
import com.obtarix.MainActivity
import com.obtarix.call
import com.obtarix.host.Phone
import com.obtarix.idle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
class LocalNotifyModuleTest {
  private val controller = Phone.boot()
  private val alarms = shadowOf(Phone.app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
  private val notes = shadowOf(Phone.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
  private val mirror = LocalNotifyModule.store(Phone.app)
  /**
   * One hour ahead: 3,600,000 ms.
   */
  private val later = System.currentTimeMillis() + 3_600_000

  /**
   * Exact alarms are allowed here, so schedule can take its exact-alarm path.
   */
  init { ShadowAlarmManager.setCanScheduleExactAlarms(true) }

  @Test
  fun aScheduledReminderFiresPostsAndATapReachesJs() {
    // The time goes in as a double, as a JavaScript number would.
    assertEquals(true, call("LocalNotify.schedule", 7, "交电费", "本月 86 元", later.toDouble()).value)
    val alarm = alarms.scheduledAlarms.single()
    assertEquals(later, alarm.triggerAtMs)
    assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm.windowLengthMs)
    assertTrue(mirror.contains("s_7"))

    // Firing runs the alarm's PendingIntent; idle lets the receiver finish posting.
    alarms.fireAlarm(alarm)
    idle()
    val n = notes.getNotification(7)
    assertEquals("ybz_local", n.channelId)
    assertEquals("交电费", n.extras.getString(Notification.EXTRA_TITLE))
    assertEquals("本月 86 元", n.extras.getString(Notification.EXTRA_TEXT))
    assertTrue(!mirror.contains("s_7"))

    val events = mutableListOf<Pair<String, Any?>>()
    Phone.host.onDeviceEvent = { name, data -> events += name to data }
    n.contentIntent.send()
    val tap = shadowOf(Phone.app).nextStartedActivity
    assertEquals(MainActivity::class.java.name, tap.component!!.className)
    // The tap's intent is handed to the running activity as a new intent, which triggers the
    // event.
    controller.newIntent(tap)
    assertEquals(listOf("ybzReminderTapped" to 7), events)
    assertEquals(7, call("LocalNotify.takeLaunchReminder").json())
    // Once taken, the id reads back as 0.
    assertEquals(0, call("LocalNotify.takeLaunchReminder").json())
  }

  /**
   * Reads a numeric answer as an Int despite its name.
   */
  private fun com.obtarix.host.Answer.json() = (value as Number).toInt()

  @Test
  fun pastTimesPostAtOnceAndCancelRemovesEverything() {
    // 1000 ms after the epoch is long past, so the reminder posts at once and no alarm is set.
    call("LocalNotify.schedule", 1, "已过点", "", 1000.0)
    assertEquals("已过点", notes.getNotification(1).extras.getString(Notification.EXTRA_TITLE))
    assertTrue(alarms.scheduledAlarms.isEmpty())
    call("LocalNotify.schedule", 2, "A", "", later.toDouble())
    call("LocalNotify.schedule", 3, "B", "", later.toDouble())
    // Cancelling id 2 removes its alarm and its copy, leaving only s_3.
    call("LocalNotify.cancel", 2)
    assertEquals(1, alarms.scheduledAlarms.size)
    assertEquals(setOf("s_3"), mirror.all.keys)
    call("LocalNotify.cancel", 1)
    // Cancel also removes a notification already posted.
    assertNull(notes.getNotification(1))
    call("LocalNotify.cancelAll")
    assertTrue(alarms.scheduledAlarms.isEmpty() && mirror.all.isEmpty())
  }

  @Test
  fun afterABootFutureRemindersAreReArmedAndPastOnesDropped() {
    mirror.edit().putString("s_4", "$later\u0001房租\u0001").putString("s_5", "1000\u0001旧的\u0001").commit()
    Phone.app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
    idle()
    // Only the future reminder is armed again, at its stored time, and the past one's copy is
    // deleted.
    assertEquals(later, alarms.scheduledAlarms.single().triggerAtMs)
    assertEquals(setOf("s_4"), mirror.all.keys)
  }

  @Test
  fun permissionQueriesResolve() {
    assertEquals(true, call("LocalNotify.canPost").value)
    assertEquals(true, call("LocalNotify.canExact").value)
    assertEquals(true, call("LocalNotify.openExactSettings").value)
    // openExactSettings opens the system screen for the exact-alarm permission.
    assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(Phone.app).nextStartedActivity.action)
  }
}
