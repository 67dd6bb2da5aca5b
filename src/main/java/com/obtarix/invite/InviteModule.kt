package com.obtarix.invite

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * 邀请码：ybz://invite?code= 链接或 invite_code 启动参数带进来的码交给 JS。
 */
class InviteModule(private val ctx: ReactApplicationContext) : ReactContextBaseJavaModule(ctx) {

  override fun getName() = "Invite"

  /** 运行中收到邀请码时推给 JS（ybzInviteCode）。 */
  override fun initialize() {
    super.initialize()
    InviteRouter.setListener { code ->
      try { ctx.emitDeviceEvent("ybzInviteCode", code) } catch (_: Exception) {}
    }
  }

  override fun invalidate() {
    InviteRouter.setListener(null)
    super.invalidate()
  }

  // JS 启动冷拉：没有则为 null
  @ReactMethod
  fun takeLaunchInvite(promise: Promise) {
    try { promise.resolve(InviteRouter.take()) } catch (_: Exception) { promise.resolve(null) }
  }
}
