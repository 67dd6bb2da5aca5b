/*
 * Exposes IncomingCallController to React Native JavaScript as the module "IncomingCall". Each
 * method receives JS numbers as Double and converts them to Int or Long before calling the
 * controller. Each method resolves its promise with a boolean and catches exceptions into false,
 * so JS never sees a rejection.
 */
package com.obtarix.call

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * 由 JS 侧调用的原生桥：
 *  - canFullScreen / openFullScreenSettings：查询/打开「全屏接管」权限授权页（API34+）
 *  - arm / disarm / disarmAll / showNow：原生定时 ↔ 立即显示来电
 */
class IncomingCallModule(private val ctx: ReactApplicationContext) :
  ReactContextBaseJavaModule(ctx) {

  override fun getName(): String = "IncomingCall"

  @ReactMethod
  fun canFullScreen(promise: Promise) {
    try {
      promise.resolve(IncomingCallController.canFullScreen(ctx))
    } catch (e: Exception) {
      promise.resolve(false)
    }
  }

  @ReactMethod
  fun openFullScreenSettings(promise: Promise) {
    try {
      promise.resolve(IncomingCallController.openFullScreenSettings(ctx))
    } catch (e: Exception) {
      promise.resolve(false)
    }
  }

  /**
   * 立即 notify 高优先级来电式通知。
   */
  @ReactMethod
  fun showNow(
    id: Double,
    title: String,
    body: String,
    dueAtMillis: Double,
    promise: Promise
  ) {
    try {
      // toInt truncates, e.g. 7.9 becomes 7.
      val iid = id.toInt()
      // Ids of 0 or below are refused, matching the receiver, which ignores them.
      if (iid <= 0) { promise.resolve(false); return }
      IncomingCallController.showNow(
        ctx, iid, title, body,
        dueAtMillis.toLong()
      )
      // True means the call was made; showNow itself skips silently when notifications are off or
      // posting fails.
      promise.resolve(true)
    } catch (e: Exception) {
      promise.resolve(false)
    }
  }

  @ReactMethod
  fun arm(
    id: Double,
    title: String,
    body: String,
    atMillis: Double,
    dueAtMillis: Double,
    promise: Promise
  ) {
    try {
      val iid = id.toInt()
      if (iid <= 0) { promise.resolve(false); return }
      IncomingCallController.arm(
        ctx, iid, title, body,
        atMillis.toLong(), dueAtMillis.toLong()
      )
      // Also true when arm posted at once because the fire time had passed.
      promise.resolve(true)
    } catch (e: Exception) {
      promise.resolve(false)
    }
  }

  @ReactMethod
  fun disarm(id: Double, promise: Promise) {
    try {
      // Unlike arm, no positive-id check is applied here.
      IncomingCallController.disarm(ctx, id.toInt())
      promise.resolve(true)
    } catch (e: Exception) {
      promise.resolve(false)
    }
  }

  @ReactMethod
  fun disarmAll(promise: Promise) {
    try {
      IncomingCallController.disarmAll(ctx)
      promise.resolve(true)
    } catch (e: Exception) {
      promise.resolve(false)
    }
  }
}
