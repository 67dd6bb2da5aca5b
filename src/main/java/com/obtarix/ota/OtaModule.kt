/*
 * Serves the "Ota" module over the React Native bridge: it reports the APK's bundled version and
 * any installed update, and restarts the app so the update can load. An installed version counts
 * as pending only when OtaBundle.installedVersion returns a value strictly greater than
 * OtaBundle.BUILTIN_BUNDLE_VERSION, and pendingVersion and applyNow both use that same test.
 * applyNow resolves its promise, schedules a one-shot alarm that reopens the launcher activity,
 * and then kills its own process from the main looper.
 */
package com.obtarix.ota

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * 版本信息 + 应用已下好的更新。
 *
 *   pendingVersion → 已安装更新的版本号；从没更新过/不比内置新 → null
 *   builtinVersion → APK 内置 bundle 的版本
 *   applyNow       → 立即重启 App。
 */
class OtaModule(private val ctx: ReactApplicationContext) : ReactContextBaseJavaModule(ctx) {
  override fun getName() = "Ota"

  private companion object {
    const val E_FAILED = "E_OTA_FAILED"
    const val E_NONE = "E_OTA_NONE"
    /**
     * Fixed request code for the relaunch PendingIntent; with FLAG_UPDATE_CURRENT, repeated
     * applyNow calls reuse one PendingIntent, so the new alarm replaces any earlier one instead of
     * stacking.
     */
    const val REQ_RELAUNCH = 4001
  }

  @ReactMethod fun pendingVersion(p: Promise) {
    try {
      val v = OtaBundle.installedVersion(ctx)
      // Example: installed 12 with builtin 10 resolves 12, while installed 10 or null resolves
      // null.
      p.resolve(if (v != null && v > OtaBundle.BUILTIN_BUNDLE_VERSION) v else null)
    } catch (t: Throwable) {
      // Any failure reading the installed version is reported as "no pending update", not as a
      // rejection.
      p.resolve(null)
    }
  }

  @ReactMethod fun builtinVersion(p: Promise) {
    p.resolve(OtaBundle.BUILTIN_BUNDLE_VERSION)
  }

  // 立即重启 App：挂一个约 0.8s 后触发的一次性闹钟重新拉起启动入口，
  // 再在 0.4s 后杀掉本进程。
  @ReactMethod fun applyNow(p: Promise) {
    val v = OtaBundle.installedVersion(ctx)
    if (v == null || v <= OtaBundle.BUILTIN_BUNDLE_VERSION) {
      p.reject(E_NONE, "没有已下好的更新")
      return
    }
    val launch = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)?.apply {
      addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
    }
    if (launch == null) {
      p.reject(E_FAILED, "找不到启动入口，请手动重开 App")
      return
    }
    try {
      val pi = PendingIntent.getActivity(
        ctx, REQ_RELAUNCH, launch,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
      )
      val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
      val at = System.currentTimeMillis() + 800
      try {
        am.setExact(AlarmManager.RTC, at, pi)
      } catch (t: Throwable) {
        am.set(AlarmManager.RTC, at, pi) // 精确闹钟不可用时退成近似
      }
      // Resolving before the delayed kill lets JS receive true while the process is still alive;
      // because the kill comes before the alarm, the relaunch starts a fresh process.
      p.resolve(true)
      Handler(Looper.getMainLooper()).postDelayed({
        android.os.Process.killProcess(android.os.Process.myPid())
      }, 400)
    } catch (t: Throwable) {
      p.reject(E_FAILED, t.message ?: "重启失败，请手动重开 App")
    }
  }
}
