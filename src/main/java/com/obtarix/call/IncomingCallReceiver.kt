/*
 * Handles alarm broadcasts from IncomingCallController.pending, posting the call-style
 * notification from their extras and dropping the persisted entry.
 */
package com.obtarix.call

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * 闹钟到点的广播接收端：直接调 IncomingCallController.showNow 发出来电通知，
 * 并移除该项的持久化记录。
 */
class IncomingCallReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    // A missing or non-positive id ends handling without notifying.
    val id = intent.getIntExtra("id", 0).also { if (it <= 0) return }
    val title = intent.getStringExtra("title") ?: "有件事快到点了"
    val body = intent.getStringExtra("body") ?: ""
    val dueAt = intent.getLongExtra("due_at", 0L)
    IncomingCallController.showNow(context, id, title, body, dueAt)
    // 已触发，移除持久化项，避免 rescheduleAll 再次重建
    IncomingCallController.store(context).edit().remove(IncomingCallController.KEY_PREFIX + id).apply()
  }
}
