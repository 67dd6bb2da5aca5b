/*
 * Shows ringtone-style, full-screen reminder notifications keyed by reminder id. A reminder whose
 * fire time has passed is posted at once through showNow. A future one gets an AlarmManager
 * broadcast through setAlarm and pending, and its data is saved in the "ybz_call"
 * SharedPreferences so rescheduleAll can re-create the alarm. Cancelling works because pending
 * always builds the same receiver intent with the reminder id as request code, so disarm and
 * disarmAll can rebuild it without extras. Notification ids are offset by NOTIFY_OFFSET, and the
 * channel is created on demand before any notification is built.
 */
package com.obtarix.call

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import com.obtarix.R

/**
 * 原生「来电式」到期提醒编排：
 *  - 触发时间已过：立即同步 notify() 高优先级通知，配 setFullScreenIntent 拉起 IncomingCallActivity。
 *  - 触发时间未到：走 AlarmManager 定时，到点由 IncomingCallReceiver 发出通知；
 *    定时同时持久化到 SharedPreferences，供 rescheduleAll 重建。
 */
object IncomingCallController {

  const val WINDOW_MIN = 60

  /**
   * Reminder 7 is posted and cancelled as notification 100007.
   */
  const val NOTIFY_OFFSET = 100_000
  /**
   * Store keys are this prefix plus the reminder id, e.g. "c_7".
   */
  const val KEY_PREFIX = "c_"
  /**
   * Android keeps a channel's settings once it exists, so later changes in ensureChannel only
   * reach installs where this id was never created.
   */
  const val CHANNEL = "ybz_call"

  /**
   * 给定 reminder id 计算来电通知的 notify id（id + NOTIFY_OFFSET）
   */
  fun notifyIdOf(reminderId: Int): Int = reminderId + NOTIFY_OFFSET

  /**
   * disarmAll clears this whole file, not just the KEY_PREFIX entries.
   */
  fun store(ctx: Context): SharedPreferences = ctx.getSharedPreferences("ybz_call", Context.MODE_PRIVATE)

  /** Android 14+(API34) 需用户授专用「全屏接管」权限才能拉起全屏 UI */
  fun canFullScreen(ctx: Context): Boolean {
    // Below API 34 no separate grant is checked, so full screen counts as allowed.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return true
    return try {
      val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      // Any failure while querying is reported as not allowed.
      nm.canUseFullScreenIntent()
    } catch (e: Exception) { false }
  }

  /** 打开「全屏接管」系统授权页（API34+）。返回是否成功拉起 */
  fun openFullScreenSettings(ctx: Context): Boolean {
    // The settings screen for this grant only exists from API 34, so older versions report false.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return false
    return try {
      val intent = Intent(
        Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
        Uri.parse("package:${ctx.packageName}")
      )
      // Needed because ctx may be an application context rather than an Activity.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      ctx.startActivity(intent)
      // True means the settings screen opened, not that the user granted anything.
      true
    } catch (e: Exception) { false }
  }

  /** 建「到期来电提醒」通道，尽量接近系统来电：高重要性 + 公开锁屏 + 来电铃声 + 振动 */
  fun ensureChannel(ctx: Context) {
    // Before API 26 there are no channels; the builder's priority and category stand in.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    if (nm.getNotificationChannel(CHANNEL) == null) {
      val ch = NotificationChannel(CHANNEL, "到期来电提醒", NotificationManager.IMPORTANCE_HIGH)
        .apply {
          description = "事情快到点了、你还没看过时，像来电一样呼你一下"
          lockscreenVisibility = Notification.VISIBILITY_PUBLIC
          enableVibration(true)
          // Vibrates at once, then three 800 ms buzzes with 400 ms pauses.
          vibrationPattern = longArrayOf(0, 800, 400, 800, 400, 800)
          enableLights(true)
          setShowBadge(true)
        }
      // Falls back to the notification sound; if both are null, setSound is skipped and the
      // channel keeps its default sound.
      val ringUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
        ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
      if (ringUri != null) {
        ch.setSound(ringUri, AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
          .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
          .build())
      }
      // Do Not Disturb still silences these alerts.
      ch.setBypassDnd(false)
      nm.createNotificationChannel(ch)
    }
  }

  /**
   * 构建「高优先级来电式通知」：
   *  - setCategory(CATEGORY_CALL) + IMPORTANCE_HIGH + visibility PUBLIC
   *  - fullScreenIntent → 拉起全屏来电活动
   *  - contentIntent 同 PI → 点击也直达全屏
   *  - ongoing → 不可滑除；autoCancel=false → 点击后不自动消失
   */
  fun buildNotification(
    ctx: Context,
    id: Int,
    title: String,
    body: String,
    dueAt: Long
  ): Notification {
    // The API 26+ builder below refers to CHANNEL, so it must exist first.
    ensureChannel(ctx)
    val fullIntent = Intent(ctx, IncomingCallActivity::class.java).apply {
      putExtra(IncomingCallActivity.EXTRA_ID, id)
      putExtra(IncomingCallActivity.EXTRA_TITLE, title)
      putExtra(IncomingCallActivity.EXTRA_BODY, body)
      putExtra(IncomingCallActivity.EXTRA_DUE_AT, dueAt)
      addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
    }
    // The request code is the reminder id and FLAG_UPDATE_CURRENT replaces extras, so each
    // reminder has one PendingIntent whose data tracks the latest call; it serves both tap and
    // full screen.
    val pi = PendingIntent.getActivity(
      ctx, id, fullIntent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
    val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      Notification.Builder(ctx, CHANNEL)
    } else {
      @Suppress("DEPRECATION")
      Notification.Builder(ctx)
    }
    // If dueAt is 300000 ms ahead, this yields "5 分钟后到期"; 30000 ms gives "不到 1 分钟就到期"; a past time
    // gives "已经到点了".
    val diffMs = dueAt - System.currentTimeMillis()
    // A dueAt of 0 or below means no due time; the empty text is then dropped by the filter below.
    val overdueText = if (dueAt <= 0L) "" else when {
      diffMs <= 0L -> "已经到点了"
      diffMs < 60_000L -> "不到 1 分钟就到期"
      else -> "${diffMs / 60_000} 分钟后到期"
    }
    // Content text joins the non-blank body and due text with " · ". Ongoing without autoCancel
    // keeps the notification until it is cancelled by id, as disarm does.
    return builder
      .setSmallIcon(R.drawable.ic_notify)
      .setContentTitle(title)
      .setContentText(listOf(body, overdueText).filter { it.isNotBlank() }.joinToString(" · "))
      .setCategory(Notification.CATEGORY_CALL)
      .setPriority(Notification.PRIORITY_MAX)
      .setVisibility(Notification.VISIBILITY_PUBLIC)
      .setOngoing(true)
      .setAutoCancel(false)
      .setContentIntent(pi)
      .setFullScreenIntent(pi, true)
      .build()
  }

  /**
   * 立即 notify 来电式通知（通知总开关关闭时不发）。
   */
  fun showNow(ctx: Context, id: Int, title: String, body: String, dueAt: Long) {
    try {
      // With notifications switched off nothing is posted, and no error is raised.
      if (!areEnabled(ctx)) return
      val n = buildNotification(ctx, id, title, body, dueAt)
      val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      // Posted under the offset id so disarm and disarmAll cancel the same one.
      nm.notify(notifyIdOf(id), n)
    } catch (e: Exception) { /* noop */ }
  }

  /**
   * 触发时间已过则立即 showNow；否则设 AlarmManager 定时，并持久化供 rescheduleAll 重建。
   */
  fun arm(ctx: Context, id: Int, title: String, body: String, at: Long, dueAt: Long) {
    ensureChannel(ctx)
    // A fire time at or before now is shown immediately; no alarm is set and nothing is persisted.
    if (at <= System.currentTimeMillis()) {
      showNow(ctx, id, title, body, dueAt)
      return
    }
    setAlarm(ctx, id, at, title, body, dueAt)
    store(ctx).edit()
      .putString(
        KEY_PREFIX + id,
        "$at\u0001$title\u0001$body\u0001$dueAt"
      ).apply()
  }

  /** 取消指定提醒的来电（定时 + 已发出的来电通知 + 持久化） */
  fun disarm(ctx: Context, id: Int) {
    try {
      val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
      // PendingIntent matching ignores extras, so this extra-free intent matches the armed one.
      am.cancel(pending(ctx, id, null, null, 0L))
      val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      nm.cancel(notifyIdOf(id))
      store(ctx).edit().remove(KEY_PREFIX + id).apply()
    } catch (e: Exception) { /* noop */ }
  }

  /** 取消全部已持久化的来电提醒（定时 + 已发出的来电通知），并清空持久化 */
  fun disarmAll(ctx: Context) {
    try {
      val prefs = store(ctx)
      val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
      val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      // Only keys whose suffix parses as an int are cancelled: "c_7" gives 7, while "c_x" is
      // skipped.
      prefs.all.keys.filter { it.startsWith(KEY_PREFIX) }.forEach { k ->
        k.removePrefix(KEY_PREFIX).toIntOrNull()?.let { id ->
          am.cancel(pending(ctx, id, null, null, 0L))
          nm.cancel(notifyIdOf(id))
        }
      }
      // Clears every key, including ones skipped above.
      prefs.edit().clear().apply()
    } catch (e: Exception) { /* noop */ }
  }

  /**
   * 从本地持久化重建所有未到点的来电定时；已过点的项顺势清理。
   */
  fun rescheduleAll(ctx: Context) {
    val prefs = store(ctx)
    val now = System.currentTimeMillis()
    for ((k, v) in prefs.all) {
      if (!k.startsWith(KEY_PREFIX)) continue
      val id = k.removePrefix(KEY_PREFIX).toIntOrNull() ?: continue
      // Entries that are not strings or have fewer than four fields are skipped but left in place.
      val parts = (v as? String)?.split("\u0001") ?: continue
      if (parts.size < 4) continue
      val fireAt = parts[0].toLongOrNull() ?: continue
      // A missing or bad due time becomes 0, which drops the due text from the notification.
      val dueAt = parts[3].toLongOrNull() ?: 0L
      // A fire time already past is removed rather than shown.
      if (fireAt <= now) { prefs.edit().remove(k).apply(); continue }
      // Setting an alarm with an equal PendingIntent replaces any alarm already set for this id.
      setAlarm(ctx, id, fireAt, parts[1], parts[2], dueAt)
    }
  }

  /**
   * 通知总开关的真实状态（NotificationManager.areNotificationsEnabled）。
   */
  fun areEnabled(ctx: Context): Boolean {
    val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    return nm.areNotificationsEnabled()
  }

  /**
   * The reminder id is the request code, giving one alarm slot per reminder. Extras are added only
   * when present, which lets disarm build a matching intent with nulls and 0.
   */
  fun pending(ctx: Context, id: Int, title: String?, body: String?, dueAt: Long): PendingIntent {
    val intent = Intent(ctx, IncomingCallReceiver::class.java).apply {
      putExtra("id", id)
      if (title != null) putExtra("title", title)
      if (body != null) putExtra("body", body)
      // A dueAt of 0 or below is left out, and the receiver then reads its default of 0.
      if (dueAt > 0L) putExtra("due_at", dueAt)
    }
    return PendingIntent.getBroadcast(
      ctx, id, intent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
  }

  fun setAlarm(ctx: Context, id: Int, at: Long, title: String, body: String, dueAt: Long) {
    val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    val pi = pending(ctx, id, title, body, dueAt)
    // 没有精确闹钟权限时退回非精确定时
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
      // This inexact alarm may fire later than at.
      am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
    } else {
      // Reached below API 31, or when exact alarms are permitted; both variants also fire while
      // the device is idle.
      am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
    }
  }
}
