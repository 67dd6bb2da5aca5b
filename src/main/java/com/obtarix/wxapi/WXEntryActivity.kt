/*
 * Receives the result of the WeChat login started by WxAuthModule.sendAuth and settles the Promise
 * that the module left in pending. A first launch and a reused instance both pass the intent to
 * the SDK, which calls back onResp. The activity finishes after every response, or at once if the
 * SDK does not handle the intent.
 */
package com.obtarix.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.obtarix.wx.WxAuthModule

// 微信登录回调。微信 SDK 要求回调 Activity 的类名为 <包名>.wxapi.WXEntryActivity，
// SDK 会拉起这个 Activity 来交付 sendAuth 的结果。
class WXEntryActivity : Activity(), IWXAPIEventHandler {
  private lateinit var api: IWXAPI

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    api = WXAPIFactory.createWXAPI(this, WxAuthModule.WECHAT_APP_ID, false)
    if (!api.handleIntent(intent, this)) finish()
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // Keeps getIntent in step with the newest delivery.
    setIntent(intent)
    if (!api.handleIntent(intent, this)) finish()
  }

  override fun onReq(req: BaseReq) {}

  override fun onResp(resp: BaseResp) {
    // 收到回调（成功 / 取消 / 出错）后先取消超时任务，再结算等待中的 Promise。
    WxAuthModule.disarmTimeout()
    // When nothing is pending, because the request was cancelled or timed out, the response is
    // dropped and the activity just closes.
    val p = WxAuthModule.pending ?: run { finish(); return }
    WxAuthModule.pending = null
    if (resp.type != ConstantsAPI.COMMAND_SENDAUTH) {
      p.reject(WxAuthModule.E_FAIL, "微信返回了意外的结果，请重试或改用账号密码登录")
      finish(); return
    }
    val r = resp as? SendAuth.Resp
    // A response that is not a SendAuth.Resp, or one with a null code, gives an empty string,
    // which the ERR_OK branch rejects instead of resolving.
    val code = r?.code.orEmpty()
    when (resp.errCode) {
      BaseResp.ErrCode.ERR_OK -> if (code.isBlank()) p.reject(WxAuthModule.E_FAIL, "微信没有给出授权码，请重试") else p.resolve(code)
      BaseResp.ErrCode.ERR_USER_CANCEL -> p.reject(WxAuthModule.E_CANCEL, "canceled")
      else -> p.reject(WxAuthModule.E_FAIL, resp.errStr ?: "微信授权失败")
    }
    finish()
  }
}
