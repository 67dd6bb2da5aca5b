/*
 * Exposes WeChat login to JS as a Promise that resolves with the authorization code. sendAuth
 * checks configuration, busy state, registration and installation, stores the Promise in the
 * shared companion field pending, sends a SendAuth request and arms a timeout on the main looper.
 * Whichever of WXEntryActivity.onResp, cancelAuth or the timeout task reads pending first clears
 * it and settles the Promise, so the others then find nothing to settle.
 */
package com.obtarix.wx

import android.os.Handler
import android.os.Looper
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.WXAPIFactory

// JS 侧：const code = await WxAuth.sendAuth()；成功时拿到微信授权码 code。
class WxAuthModule(private val ctx: ReactApplicationContext) : ReactContextBaseJavaModule(ctx) {
  override fun getName() = "WxAuth"

  @ReactMethod
  fun sendAuth(promise: Promise) {
    if (WECHAT_APP_ID.isBlank()) {
      promise.reject(E_NOT_CONFIGURED, "微信登录还没开通，请用账号密码登录")
      return
    }
    // Only one authorization may be in flight, because the result comes back through the single
    // shared pending field.
    if (pending != null) { promise.reject(E_BUSY, "上一次微信授权还没结束"); return }
    val api = WXAPIFactory.createWXAPI(ctx.applicationContext, WECHAT_APP_ID, false)
    if (!api.registerApp(WECHAT_APP_ID)) { promise.reject(E_FAIL, "微信登录配置异常，请用账号密码登录"); return }
    if (!api.isWXAppInstalled) { promise.reject(E_NOT_INSTALLED, "没装微信，装好再来"); return }
    // Set before sending so the Promise is already in place whenever onResp runs; it is reset
    // below if the send fails.
    pending = promise
    val req = SendAuth.Req().apply {
      scope = "snsapi_userinfo"
      state = "ybz_login"
    }
    // An exception from sendReq is treated the same as a false return.
    val sent = try { api.sendReq(req) } catch (_: Throwable) { false }
    if (!sent) {
      // Cleared so the next sendAuth is not rejected as busy.
      pending = null
      promise.reject(E_FAIL, "没能打开微信，请重试或改用账号密码登录")
      return
    }
    // 拉起微信后若太久没有回调，Promise 会一直悬着；定一个超时兜底，到点统一 reject。
    armTimeout()
  }

  // JS 侧主动放弃等待中的授权：reject 当前 Promise 并取消超时任务。
  @ReactMethod
  fun cancelAuth() {
    // With nothing pending this only removes the timeout task; otherwise the Promise is rejected
    // once and later callbacks see null.
    val p = pending
    pending = null
    disarmTimeout()
    p?.reject(E_CANCEL, "canceled")
  }

  companion object {
    // 微信开放平台的 AppID，占位。空 = 微信登录未开通，调用返回 E_NOT_CONFIGURED。
    const val WECHAT_APP_ID = ""
    // 等待微信回调的最长时间。超过后兜底 reject，避免 Promise 永远不结算。
    private const val WX_TIMEOUT_MS = 30_000L
    var pending: Promise? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Reads and clears pending itself, so if it fires after onResp or cancelAuth has already
     * settled the Promise, it does nothing.
     */
    private val timeoutTask = Runnable {
      val p = pending ?: return@Runnable
      pending = null
      p.reject(E_TIMEOUT, "微信没有返回结果，请重试或改用账号密码登录")
    }
    // 超时任务只在仍有 pending 时 reject；正常回调（onResp）会先取消任务并清掉 pending。
    fun armTimeout() { handler.removeCallbacks(timeoutTask); handler.postDelayed(timeoutTask, WX_TIMEOUT_MS) }
    fun disarmTimeout() { handler.removeCallbacks(timeoutTask) }
    const val E_NOT_CONFIGURED = "E_WX_NOT_CONFIGURED"
    const val E_BUSY = "E_WX_BUSY"
    const val E_FAIL = "E_WX_FAIL"
    const val E_NOT_INSTALLED = "E_WX_NOT_INSTALLED"
    const val E_CANCEL = "E_WX_CANCEL"
    const val E_TIMEOUT = "E_WX_TIMEOUT"
  }
}
