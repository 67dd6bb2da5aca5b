/*
 * Exposes reminder scheduling to JavaScript as the LocalNotify module. schedule sets an
 * AlarmManager alarm whose broadcast reaches LocalNotifyReceiver, and mirrors it in
 * SharedPreferences under s_<id> so LocalNotifyBootReceiver can restore it after a reboot. The
 * companion holds the helpers that both receivers share: store, permission check, channel,
 * PendingIntent and alarm. The reminder id is the PendingIntent request code, so scheduling or
 * cancelling the same id always targets the same alarm. Taps are forwarded to JS through the
 * NotifyRouter listener set in initialize and removed in invalidate.
 */
package com.obtarix.notify

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * 本地提醒排程（AlarmManager + 开机重排）。
 */
class LocalNotifyModule(private val ctx: ReactApplicationContext) : ReactContextBaseJavaModule(ctx) {

    override fun getName() = "LocalNotify"

    override fun initialize() {
        super.initialize()
        // Each tap is emitted to JS as "ybzReminderTapped" with the id, and emit errors are
        // swallowed.
        NotifyRouter.setListener { id ->
            try { ctx.emitDeviceEvent("ybzReminderTapped", id) } catch (_: Exception) {}
        }
    }

    override fun invalidate() {
        // After this, taps are only stored in NotifyRouter until takeLaunchReminder pulls them.
        NotifyRouter.setListener(null)
        super.invalidate()
    }

    @ReactMethod
    fun canPost(promise: Promise) {
        try { promise.resolve(areEnabled(ctx)) } catch (e: Exception) {
            promise.reject(E_NOTIFY, e.message ?: "查不到通知权限")
        }
    }

    @ReactMethod
    fun schedule(id: Double, title: String, body: String, atMillis: Double, promise: Promise) {
        // JS numbers arrive as Double. The id is truncated to Int (7.0 becomes 7) and the time to
        // Long epoch millis.
        val iid = id.toInt(); val at = atMillis.toLong()
        try {
            ensureChannel(ctx)
            // A time at or before now is posted immediately and never mirrored, so the boot
            // receiver has nothing to restore for it.
            if (at <= System.currentTimeMillis()) {
                LocalNotifyReceiver.postNow(ctx, iid, title, body)
                promise.resolve(true); return
            }
            setAlarm(ctx, iid, at, title, body)
            store(ctx).edit().putString("$KEY_PREFIX$iid", "$at\u0001$title\u0001$body").apply()
            promise.resolve(true)
        } catch (e: Exception) { promise.reject(E_SCHEDULE, e.message ?: "排不上这条提醒") }
    }

    @ReactMethod
    fun cancel(id: Double, promise: Promise) {
        val iid = id.toInt()
        try {
            (ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
                .cancel(pending(ctx, iid, null, null))
            store(ctx).edit().remove("$KEY_PREFIX$iid").apply()
            (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(iid)
            promise.resolve(true)
        } catch (e: Exception) { promise.reject(E_CANCEL, e.message ?: "取消失败") }
    }

    @ReactMethod
    fun cancelAll(promise: Promise) {
        try {
            val st = store(ctx)
            val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val keys = st.all.keys.filter { it.startsWith(KEY_PREFIX) }
            for (k in keys) {
                // Ids come only from the mirror's s_ keys, and keys with non-numeric suffixes are
                // skipped.
                val iid = k.removePrefix(KEY_PREFIX).toIntOrNull() ?: continue
                am.cancel(pending(ctx, iid, null, null))
                nm.cancel(iid)
            }
            // Wipes the whole "ybz_notify" preferences file, not only the s_ keys.
            st.edit().clear().apply()
            promise.resolve(true)
        } catch (e: Exception) { promise.reject(E_CANCEL, e.message ?: "全取消失败") }
    }

    @ReactMethod
    fun canExact(promise: Promise) {
        try {
            val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // Before Android 12 (S), exact alarms need no special permission, so this reports
            // true.
            val can = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) am.canScheduleExactAlarms() else true
            promise.resolve(can)
        } catch (_: Exception) { promise.resolve(false) }
    }

    @ReactMethod
    fun openExactSettings(promise: Promise) {
        try {
            // This settings screen only exists from Android 12, so earlier versions resolve false.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) { promise.resolve(false); return }
            val i = Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                Uri.parse("package:${ctx.packageName}"))
            // NEW_TASK is required because the activity is started from a non-activity context.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); ctx.startActivity(i)
            promise.resolve(true)
        } catch (_: Exception) { promise.resolve(false) }
    }

    // JS 启动冷拉：通知点击时即使事件先于 JS 监听发出，也不会丢
    @ReactMethod
    fun takeLaunchReminder(promise: Promise) {
        // Resolves 0 when no tap is pending. take clears the stored id, so a second call also gets
        // 0.
        try { promise.resolve(NotifyRouter.take() ?: 0) } catch (_: Exception) { promise.resolve(0) }
    }

    companion object {
        const val CHANNEL = "ybz_local"
        /**
         * Mirror key prefix shared by the boot receiver and the alarm receiver.
         */
        const val KEY_PREFIX = "s_"
        private const val E_NOTIFY = "E_NOTIFY_PERMISSION"
        private const val E_SCHEDULE = "E_NOTIFY_SCHEDULE"
        private const val E_CANCEL = "E_NOTIFY_CANCEL"

        fun store(ctx: Context) = ctx.getSharedPreferences("ybz_notify", Context.MODE_PRIVATE)

        /** 统一查询通知权限是否开启。 */
        fun areEnabled(ctx: Context): Boolean {
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            return nm.areNotificationsEnabled()
        }

        /** 建通知渠道（Android 8.0+）。 */
        fun ensureChannel(ctx: Context) {
            // Channels only exist from Android 8.0 (O), and the channel is created only when it is
            // missing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                if (nm.getNotificationChannel(CHANNEL) == null) {
                    nm.createNotificationChannel(
                        NotificationChannel(CHANNEL, "家里的提醒", NotificationManager.IMPORTANCE_DEFAULT)
                    )
                }
            }
        }

        fun pending(ctx: Context, id: Int, title: String?, body: String?): PendingIntent {
            val i = Intent(ctx, LocalNotifyReceiver::class.java).apply {
                putExtra("id", id)
                if (title != null) putExtra("title", title)
                if (body != null) putExtra("body", body)
            }
            // The request code is the id. FLAG_UPDATE_CURRENT replaces the extras on an existing
            // intent with that id, and IMMUTABLE is required on Android 12+.
            return PendingIntent.getBroadcast(
                ctx, id, i,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }

        fun setAlarm(ctx: Context, id: Int, at: Long, title: String, body: String) {
            val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val pi = pending(ctx, id, title, body)
            // Without exact-alarm permission on Android 12+, this falls back to
            // setAndAllowWhileIdle, which may fire after at. Both variants can fire in Doze.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
            } else {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
            }
        }
    }
}
