/*
 * Handles a fired reminder alarm: reads id, title and body from the intent, posts the
 * notification, then deletes that id's mirror entry so the boot receiver won't restore it. postNow
 * is also called directly by LocalNotifyModule.schedule for times already past. It rechecks
 * notification permission, and a tap opens MainActivity carrying reminder_id.
 */
package com.obtarix.notify

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

import com.obtarix.MainActivity
import com.obtarix.R

/** 到点广播接收器：（重新校验权限后）发通知；点击带 reminderId 回到 App；清除已发提醒的镜像。 */
class LocalNotifyReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Missing extras fall back to id 0, the default title and an empty body.
        val id = intent.getIntExtra("id", 0)
        val title = intent.getStringExtra("title") ?: "家里的提醒"
        val body = intent.getStringExtra("body") ?: ""
        postNow(context, id, title, body)
        // The mirror entry is removed even when postNow returned without posting.
        LocalNotifyModule.store(context).edit().remove("${LocalNotifyModule.KEY_PREFIX}$id").apply()
    }

    companion object {
        fun postNow(ctx: Context, id: Int, title: String, body: String) {
            try {
                // If notifications are disabled, it returns quietly with no error.
                if (!LocalNotifyModule.areEnabled(ctx)) return
                LocalNotifyModule.ensureChannel(ctx)
                val tap = Intent(ctx, MainActivity::class.java).apply {
                    // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already on top, which
                    // receives the intent through onNewIntent.
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    putExtra("reminder_id", id)
                }
                // Using the id as request code keeps each reminder's tap intent separate. The same
                // id replaces the extras.
                val pi = PendingIntent.getActivity(
                    ctx, id, tap,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Notification.Builder(ctx, LocalNotifyModule.CHANNEL)
                } else {
                    @Suppress("DEPRECATION") Notification.Builder(ctx)
                }
                val n = builder.setSmallIcon(R.drawable.ic_notify).setContentTitle(title)
                    .setContentText(body).setAutoCancel(true).setContentIntent(pi).build()
                (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(id, n)
            } catch (_: Exception) {
                // 发不了系统通知（权限/渠道/小图标等）吞掉，不影响其它提醒
            }
        }
    }
}
