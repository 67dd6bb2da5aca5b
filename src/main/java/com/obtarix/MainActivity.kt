package com.obtarix

import android.content.Intent
import android.os.Bundle
import android.util.SparseIntArray
import androidx.core.app.FrameMetricsAggregator
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint.fabricEnabled
import com.facebook.react.defaults.DefaultReactActivityDelegate
import com.obtarix.invite.InviteRouter
import com.obtarix.notify.NotifyRouter
import com.obtarix.shortcut.ShortcutRouter
import com.obtarix.telemetry.TelemetryState

class MainActivity : ReactActivity() {

  /**
   * 卡顿量化：用 [FrameMetricsAggregator] 累加本 Activity 可见期间的逐帧渲染耗时；
   * 一帧 >16ms 计「慢帧」，数据落 [TelemetryState]。
   */
  private val frameMetrics: FrameMetricsAggregator by lazy { FrameMetricsAggregator(FrameMetricsAggregator.TOTAL_DURATION) }
  private companion object {
    /** 冷启动耗时只量一次（进程内首屏 resume）。 */
    var bootMeasured = false
  }

  override fun onResume() {
    super.onResume()
    // Failures here are swallowed so that telemetry never stops the screen from resuming.
    try { frameMetrics.add(this) } catch (_: Throwable) {}
    // The flag belongs to the process, so a recreated activity leaves coldStartMs as it is.
    if (!bootMeasured) {
      bootMeasured = true
      try {
        val start = android.os.Process.getStartUptimeMillis()   // 进程启动
        val now = android.os.SystemClock.uptimeMillis()         // 首屏 resume
        // If either clock reading fails its check, coldStartMs is left unchanged.
        if (start > 0 && now > start) TelemetryState.coldStartMs = (now - start).toInt()
      } catch (_: Throwable) {}
    }
  }

  override fun onPause() {
    try {
      // reset() returns the per-frame totals gathered since the last reset and clears them, so each
      // visible period adds only its own frames onto TelemetryState.
      val metrics: Array<SparseIntArray>? = frameMetrics.reset()
      val total = metrics?.getOrNull(FrameMetricsAggregator.TOTAL_INDEX)
      if (total != null) {
        var frameTotal = 0
        var frameSlow = 0
        // 键为单帧耗时（毫秒），值为该耗时的帧数
        for (i in 0 until total.size()) {
          val count = total.valueAt(i)
          frameTotal += count
          // Keys are whole milliseconds, so 17 is the first bucket above 16 ms. A key of 16 counts
          // toward the total but not as slow.
          if (total.keyAt(i) >= 17) frameSlow += count   // 耗时 >16ms 帧数
        }
        TelemetryState.totalFrames += frameTotal
        TelemetryState.slowFrames += frameSlow
      }
    } catch (_: Throwable) {}
    // Detaches this activity so the next onResume can attach it again.
    try { frameMetrics.remove(this) } catch (_: Throwable) {}
    super.onPause()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // 点通知冷启动时 onNewIntent 不触发，onCreate 时也要取
    NotifyRouter.put(intent?.getIntExtra("reminder_id", 0))
    // 邀请码：冷启动时从 intent 取
    InviteRouter.put(inviteCodeOf(intent))
    // 长按图标 quick-action 冷启动：onCreate 时的 intent action 即 quick-action
    ShortcutRouter.put(intent?.action)
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // Keeps getIntent() returning the newest intent rather than the launch one.
    setIntent(intent)
    // 本地通知携带的 reminder_id
    NotifyRouter.put(intent.getIntExtra("reminder_id", 0))
    // 邀请码：热启动时也取
    InviteRouter.put(inviteCodeOf(intent))
    // 长按图标 quick-action 热启动：onNewIntent 时的 intent action 即 quick-action
    ShortcutRouter.put(intent.action)
  }

  /** 从 intent 取邀请码：先取 extra invite_code，否则取 ybz://invite?code= 链接中的 code */
  private fun inviteCodeOf(intent: Intent?): String? {
    if (intent == null) return null
    // A non-empty invite_code extra wins. An empty or absent extra falls through to the link.
    intent.getStringExtra("invite_code")?.takeIf { it.isNotEmpty() }?.let { return it }
    return intent.data?.let { uri ->
      if (uri.scheme == "ybz" && uri.host == "invite") uri.getQueryParameter("code") else null
    }
  }

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = "ObtaRix"

  /**
   * Returns the instance of the [ReactActivityDelegate]. We use [DefaultReactActivityDelegate]
   * which allows you to enable New Architecture with a single boolean flags [fabricEnabled]
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
      DefaultReactActivityDelegate(this, mainComponentName, fabricEnabled)
}
