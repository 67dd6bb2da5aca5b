/*
 * On device boot, re-creates the reminder alarms that AlarmManager lost, reading them from the
 * SharedPreferences mirror that LocalNotifyModule writes. Entries whose time has already passed
 * are deleted, not fired. Afterwards it asks IncomingCallController to reschedule its own alarms.
 * Each step has its own try, so one failing does not stop the other.
 */
package com.obtarix.notify

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.obtarix.call.IncomingCallController

/** 开机自启广播：AlarmManager 重启后会清空，从镜像恢复未来提醒。 */
class LocalNotifyBootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        try {
            val prefs = LocalNotifyModule.store(context)
            val now = System.currentTimeMillis()
            for ((k, v) in prefs.all) {
                if (!k.startsWith(LocalNotifyModule.KEY_PREFIX)) continue
                val id = k.removePrefix(LocalNotifyModule.KEY_PREFIX).toIntOrNull() ?: continue
                val raw = v as? String ?: continue
                val parts = raw.split('\u0001')
                if (parts.size < 3) continue
                val at = parts[0].toLongOrNull() ?: continue
                if (at <= now) { prefs.edit().remove(k).apply(); continue }
                LocalNotifyModule.setAlarm(context, id, at, parts[1], parts[2])
            }
        } catch (_: Exception) {}
        // 来电式提醒的定时同样随重启清空，一并重建。
        try { IncomingCallController.rescheduleAll(context) } catch (_: Exception) {}
    }
}
