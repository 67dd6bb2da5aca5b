/*
 * Tests the incoming-call reminder flow end to end. arm stores a call in IncomingCallController's
 * preferences and sets an exact alarm. When the alarm fires, a full-screen call notification is
 * posted and the stored entry is cleared. disarm cancels one id and disarmAll clears everything. A
 * boot broadcast re-arms stored calls, and IncomingCallActivity shows the reminder with two
 * buttons.
 */
package com.obtarix.call

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.obtarix.MainActivity
import com.obtarix.call
import com.obtarix.host.Phone
import com.obtarix.idle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
class IncomingCallModuleTest {
  /**
   * Exact alarms are allowed up front so arm can schedule them in every test.
   */
  init { Phone.boot(); ShadowAlarmManager.setCanScheduleExactAlarms(true) }

  private val alarms = shadowOf(Phone.app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
  private val notes = shadowOf(Phone.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
  private val later = System.currentTimeMillis() + 3_600_000

  @Test
  fun anArmedCallRingsAtItsTime() {
    assertEquals(true, call("IncomingCall.arm", 7, "交房租", "3200 元", later.toDouble(), (later + 600_000).toDouble()).value)
    val alarm = alarms.scheduledAlarms.single()
    assertEquals(later, alarm.triggerAtMs)
    alarms.fireAlarm(alarm)
    idle()
    // Notification ids are 100 000 plus the call id, so call 7 posts 100_007.
    val n = notes.getNotification(100_007)
    assertEquals(Notification.CATEGORY_CALL, n.category)
    assertEquals("交房租", n.extras.getString(Notification.EXTRA_TITLE))
    assertEquals(IncomingCallActivity::class.java.name, shadowOf(n.fullScreenIntent).savedIntent.component!!.className)
    assertTrue(IncomingCallController.store(Phone.app).all.isEmpty())
  }

  @Test
  fun showNowDisarmAndBadIds() {
    // Id 0 is refused by both arm and showNow, which answer false.
    assertEquals(false, call("IncomingCall.arm", 0, "x", "", later.toDouble(), 0.0).value)
    assertEquals(false, call("IncomingCall.showNow", 0, "x", "", 0.0).value)
    call("IncomingCall.showNow", 3, "现在", "", 0.0)
    assertEquals("现在", notes.getNotification(100_003).extras.getString(Notification.EXTRA_TITLE))
    call("IncomingCall.arm", 4, "a", "", later.toDouble(), 0.0)
    call("IncomingCall.arm", 5, "b", "", later.toDouble(), 0.0)
    call("IncomingCall.disarm", 3)
    // Disarming id 3 also removes the notification that showNow posted for it.
    assertNull(notes.getNotification(100_003))
    call("IncomingCall.disarm", 4)
    // Stored keys are "c_" plus the id, so after disarming 4 only c_5 is left.
    assertEquals(setOf("c_5"), IncomingCallController.store(Phone.app).all.keys)
    call("IncomingCall.disarmAll")
    assertTrue(alarms.scheduledAlarms.isEmpty() && IncomingCallController.store(Phone.app).all.isEmpty())
    // Android 14+ asks the user to grant full-screen use; here it is not granted.
    assertEquals(false, call("IncomingCall.canFullScreen").value)
    assertEquals(true, call("IncomingCall.openFullScreenSettings").value)
  }

  @Test
  fun aBootReArmsFutureCalls() {
    // The stored value starts with the trigger time and separates its fields with U+0001. After
    // the boot broadcast, the alarm is set again for that time.
    IncomingCallController.store(Phone.app).edit().putString("c_8", "$later\u0001记账\u0001\u00010").commit()
    Phone.app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
    idle()
    assertEquals(later, alarms.scheduledAlarms.single().triggerAtMs)
  }

  /**
   * Collects every TextView under v, depth first.
   */
  private fun texts(v: View): List<TextView> =
    if (v is TextView) listOf(v) else if (v !is ViewGroup) emptyList() else (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }

  @Test
  fun theFullScreenCallShowsTheReminderAndLeadsToIt() {
    fun open() = Robolectric.buildActivity(IncomingCallActivity::class.java,
      Intent().putExtra("id", 9).putExtra("title", "还信用卡").putExtra("due_at", System.currentTimeMillis() + 150_000)).setup().get()
    val call = open()
    val shown = texts(call.window.decorView).map { it.text.toString() }
    // A due time 150 seconds away is shown as 2 whole minutes.
    assertTrue(shown.containsAll(listOf("还信用卡", "还有 2 分钟到期")))
    texts(call.window.decorView).first { it.text == "稍后" }.performClick()
    assertTrue(call.isFinishing)

    val again = open()
    // The second button opens MainActivity with the call's id as the reminder_id extra and
    // finishes the call screen.
    texts(again.window.decorView).first { it.text == "去处理" }.performClick()
    val go = shadowOf(again).nextStartedActivity
    assertEquals(MainActivity::class.java.name, go.component!!.className)
    assertEquals(9, go.getIntExtra("reminder_id", 0))
    assertTrue(again.isFinishing)
  }
}
