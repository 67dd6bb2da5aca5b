/*
 * React Native module that reports whether weak biometrics can be used and runs a BiometricPrompt.
 * getStatus always resolves with a map. authenticate stores its promise in pending, builds the
 * prompt on the UI thread, and leaves the callbacks to settle it through finish. Only one prompt
 * may be in flight at a time. A cancel, the negative button, or a system cancel gives
 * E_BIOMETRIC_CANCELED so the JS side can switch to password entry.
 */
package com.obtarix.biometric

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.util.concurrent.Executor

/**
 * 指纹 / 人脸 / 虹膜解锁（BiometricPrompt）。
 * 点“用密码”时以取消结束，由调用方改走密码。
 */
class BiometricsModule(private val ctx: ReactApplicationContext) :
  ReactContextBaseJavaModule(ctx) {

  /**
   * Holds the promise of the prompt in flight. finish clears it, and while it is non-null,
   * authenticate rejects new calls with E_BUSY.
   */
  private var pending: Promise? = null

  /**
   * The name JavaScript uses to find this module.
   */
  override fun getName() = "Biometrics"

  @ReactMethod
  fun getStatus(promise: Promise) {
    val m = Arguments.createMap()
    try {
      val bm = BiometricManager.from(ctx)
      // The status depends only on the ALLOWED authenticator class.
      val code = bm.canAuthenticate(ALLOWED)
      m.putBoolean("available", code == BiometricManager.BIOMETRIC_SUCCESS)
      // 能用允许的认证器完成验证即视为已录入
      m.putBoolean("enrolled", code == BiometricManager.BIOMETRIC_SUCCESS)
      // codeName turns the status integer into a stable string for JS.
      m.putString("code", codeName(code))
    } catch (_: Throwable) {
      // Any throw reports the device as unusable, and the promise is still resolved, not rejected.
      m.putBoolean("available", false); m.putBoolean("enrolled", false); m.putString("code", "error")
    }
    promise.resolve(m)
  }

  @ReactMethod
  fun authenticate(title: String?, subtitle: String?, negativeText: String?, promise: Promise) {
    // BiometricPrompt needs a FragmentActivity to host it.
    val act = ctx.currentActivity as? FragmentActivity
    if (act == null) {
      promise.reject(E_NO_ACTIVITY, "拿不到当前页面，请用密码")
      return
    }
    if (pending != null) {
      promise.reject(E_BUSY, "上一次指纹验证还没结束")
      return
    }
    // Set before posting to the UI thread, so a second call arriving in the meantime already sees
    // busy.
    pending = promise
    // Callbacks run on the main thread, the same thread that touches pending in finish.
    val executor: Executor = ContextCompat.getMainExecutor(ctx)
    act.runOnUiThread {
      try {
        val prompt = BiometricPrompt(
          act, executor,
          object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
              finish(true, null, null)
            }

            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
              // 用户主动点“用密码”/取消 / 系统取消
              if (errorCode == BiometricPrompt.ERROR_USER_CANCELED ||
                errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON ||
                errorCode == BiometricPrompt.ERROR_CANCELED) {
                finish(false, E_CANCELED, "canceled")
                return
              }
              // 其它错误（锁定 / 未录 / 硬件）
              finish(false, E_FAILED, errString.toString())
            }

            // A face or finger that is not recognised is not terminal, and the prompt stays open.
            override fun onAuthenticationFailed() {
              // 不结束，让用户再试一次
            }
          }
        )

        // The negative button text is required when device credentials are not allowed, which is
        // why it has a fallback.
        val builder = BiometricPrompt.PromptInfo.Builder()
          .setTitle(title ?: "解锁一本账")
          .setSubtitle(subtitle ?: "")
          .setNegativeButtonText(negativeText ?: "用密码")
          .setAllowedAuthenticators(ALLOWED)
          .setConfirmationRequired(false)
        prompt.authenticate(builder.build())
      } catch (e: Throwable) {
        // A failure while building or showing the prompt clears pending through finish, so later
        // calls are not left stuck as busy.
        finish(false, E_FAILED, e.message ?: "指纹不可用")
      }
    }
  }

  /**
   * Returns early when nothing is pending, so a late or repeated callback never settles a promise
   * twice.
   */
  private fun finish(ok: Boolean, code: String?, message: String?) {
    val p = pending ?: return
    pending = null
    if (ok) p.resolve(true) else p.reject(code ?: E_FAILED, message ?: "指纹验证失败")
  }

  private fun codeName(code: Int): String = when (code) {
    BiometricManager.BIOMETRIC_SUCCESS -> "ok"
    BiometricManager.BIOMETRIC_STATUS_UNKNOWN -> "unknown"
    BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> "none_enrolled"
    BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> "no_hardware"
    BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> "hw_unavailable"
    BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED -> "unsupported"
    BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED -> "security_update"
    else -> "error"
  }

  /**
   * String codes passed to promise.reject.
   */
  private companion object {
    const val E_NO_ACTIVITY = "E_BIOMETRIC_NO_ACTIVITY"
    const val E_BUSY = "E_BIOMETRIC_BUSY"
    const val E_CANCELED = "E_BIOMETRIC_CANCELED"
    const val E_FAILED = "E_BIOMETRIC_FAILED"
    // 允许弱生物识别及以上（不含设备锁屏密码）
    const val ALLOWED = BiometricManager.Authenticators.BIOMETRIC_WEAK
  }
}
