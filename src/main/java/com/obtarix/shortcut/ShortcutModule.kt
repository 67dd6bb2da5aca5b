package com.obtarix.shortcut

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * 桌面长按 quick-action：把 add / records / reports 交给 JS。
 */
class ShortcutModule(private val ctx: ReactApplicationContext) : ReactContextBaseJavaModule(ctx) {

  override fun getName() = "Shortcut"

  /** 运行中点了 quick-action 时推给 JS（ybzShortcut）。 */
  override fun initialize() {
    super.initialize()
    ShortcutRouter.setListener { key ->
      try { ctx.emitDeviceEvent("ybzShortcut", key) } catch (_: Exception) {}
    }
  }

  override fun invalidate() {
    ShortcutRouter.setListener(null)
    super.invalidate()
  }

  // JS 启动冷拉：没有则为 null
  @ReactMethod
  fun takeLaunchShortcut(promise: Promise) {
    try { promise.resolve(ShortcutRouter.take()) } catch (_: Exception) { promise.resolve(null) }
  }
}
