/*
 * Lets JavaScript store a widget summary JSON string or clear it, then refreshes every home-screen
 * widget of the app so the change shows at once. All failures, including empty input and text that
 * WidgetStore.write rejects, use one error code.
 */
package com.obtarix.widget

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * 桌面组件数据桥：App（JS）→ 原生 SharedPreferences + 刷新 Widget。
 *
 * 原生侧只搬运不算账，摘要由 JS 端给出。
 */
class WidgetBridgeModule(private val ctx: ReactApplicationContext) : ReactContextBaseJavaModule(ctx) {

  override fun getName() = "WidgetBridge"

  @ReactMethod
  fun write(json: String?, promise: Promise) {
    try {
      if (json.isNullOrEmpty()) {
        promise.reject(E_BAD, "没有要写的内容")
        return
      }
      // write returns false when the text does not parse as a JSON object, and nothing is stored
      // in that case.
      if (!WidgetStore.write(ctx, json)) {
        promise.reject(E_BAD, "这份摘要认不出来")
        return
      }
      WidgetStore.refreshAll(ctx)
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject(E_BAD, e.message ?: "写小组件失败")
    }
  }

  @ReactMethod
  fun clear(promise: Promise) {
    try {
      WidgetStore.clear(ctx)
      WidgetStore.refreshAll(ctx)
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject(E_BAD, e.message ?: "清小组件失败")
    }
  }

  private companion object {
    const val E_BAD = "E_WIDGET_BAD_INPUT"
  }
}
