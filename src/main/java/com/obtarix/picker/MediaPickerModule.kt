package com.obtarix.picker

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.File

/**
 * 选图——走系统图片选择器。
 *
 * 选中后复制进 cacheDir，只给 JS 一个 {path, name, type, size}。
 */
class MediaPickerModule(private val ctx: ReactApplicationContext) :
  ReactContextBaseJavaModule(ctx), ActivityEventListener {

  /** The single outstanding pickImage promise; non-null while a pick or copy is in progress. */
  private var pending: Promise? = null

  init {
    ctx.addActivityEventListener(this)
  }

  override fun getName(): String = "MediaPicker"

  override fun invalidate() {
    ctx.removeActivityEventListener(this)
    super.invalidate()
  }

  /** 弹系统图片选择器；用户取消则 reject E_PICK_CANCELED。 */
  @ReactMethod
  fun pickImage(promise: Promise) {
    if (pending != null) {
      promise.reject(E_BUSY, "上一张图还在选，稍等一下")
      return
    }
    val activity = reactApplicationContext.currentActivity
    if (activity == null) {
      promise.reject(E_NO_ACTIVITY, "拿不到当前页面，稍后再试")
      return
    }
    pending = promise
    try {
      val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
        addCategory(Intent.CATEGORY_OPENABLE)
        type = "image/*"
      }
      activity.startActivityForResult(intent, REQ_PICK)
    } catch (e: Exception) {
      pending = null
      promise.reject(E_PICK, "打不开系统的图片选择器")
    }
  }

  override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    if (requestCode != REQ_PICK) return
    val promise = pending ?: return
    val uri = data?.data
    if (resultCode != Activity.RESULT_OK || uri == null) {
      pending = null
      if (resultCode != Activity.RESULT_OK) promise.reject(E_CANCELED, "canceled")
      else promise.reject(E_PICK, "没拿到图片")
      return
    }
    // 复制在后台线程做；读失败走 reject。
    Thread {
      try {
        val name = displayName(uri)
        val out = File(ctx.cacheDir, "pick_${System.currentTimeMillis()}_$name")
        val input = ctx.contentResolver.openInputStream(uri)
          ?: throw IllegalStateException("读不到这张图")
        input.use { src -> out.outputStream().use { src.copyTo(it) } }
        if (out.length() == 0L) {
          out.delete()
          throw IllegalStateException("这张图是空的")
        }
        val m = Arguments.createMap().apply {
          putString("path", out.absolutePath)
          putString("name", name)
          putString("type", ctx.contentResolver.getType(uri) ?: "image/*")
          putDouble("size", out.length().toDouble())
        }
        pending = null
        promise.resolve(m)
      } catch (e: Exception) {
        pending = null
        promise.reject(E_PICK, e.message ?: "这张图没读出来")
      }
    }.start()
  }

  override fun onNewIntent(intent: Intent) {
    // 无需处理
  }

  /** 显示名（只取末段，拿不到就取路径末段）。 */
  private fun displayName(uri: Uri): String {
    var name: String? = null
    try {
      ctx.contentResolver.query(uri, null, null, null, null)?.use { c ->
        val col = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
        if (col >= 0 && c.moveToFirst()) name = c.getString(col)
      }
    } catch (e: Exception) {
      // 元数据捞不到 → 走路径末段兜底
    }
    val raw = name?.takeIf { it.isNotEmpty() } ?: uri.lastPathSegment ?: "image"
    return raw.substringAfterLast('/')
  }

  private companion object {
    /** Must differ from the request codes of the other pickers on the same activity. */
    const val REQ_PICK = 0x9C02
    const val E_BUSY = "E_PICK_BUSY"
    const val E_NO_ACTIVITY = "E_PICK_NO_ACTIVITY"
    const val E_PICK = "E_PICK_FAILED"
    const val E_CANCELED = "E_PICK_CANCELED"
  }
}
