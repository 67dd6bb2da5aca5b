package com.obtarix.secure

import android.view.WindowManager
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * 防截屏：给当前页面的窗口加 / 去 FLAG_SECURE（截屏、录屏、最近任务缩略图都看不到内容）。
 */
class SecureScreenModule(private val ctx: ReactApplicationContext) : ReactContextBaseJavaModule(ctx) {

  override fun getName() = "SecureScreen"

  @ReactMethod
  fun setSecure(enabled: Boolean, promise: Promise) {
    val activity = ctx.currentActivity
    if (activity == null) {
      promise.reject(E_NO_ACTIVITY, "拿不到当前页面，稍后再试")
      return
    }
    // Window flags may only change on the UI thread.
    activity.runOnUiThread {
      try {
        if (enabled) activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        else activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        promise.resolve(true)
      } catch (e: Exception) {
        promise.reject(E_FAILED, e.message ?: "防截屏没设上")
      }
    }
  }

  private companion object {
    const val E_NO_ACTIVITY = "E_SECURE_NO_ACTIVITY"
    const val E_FAILED = "E_SECURE_FAILED"
  }
}
