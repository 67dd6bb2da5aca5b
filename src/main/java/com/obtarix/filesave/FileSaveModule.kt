package com.obtarix.filesave

import android.app.Activity
import android.content.Intent
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.File

/**
 * 另存为——走系统「新建文档」选择器，让用户选存到哪里，再把 App 生成的文件复制过去。
 *
 *   save(srcPath, fileName, mimeType) → Promise<string>  成功返回用户选的 uri
 */
class FileSaveModule(private val ctx: ReactApplicationContext) :
  ReactContextBaseJavaModule(ctx), ActivityEventListener {

  /** The outstanding save and its source file; non-null while the chooser or the copy runs. */
  private var pending: Promise? = null
  private var pendingSrc: File? = null

  init {
    ctx.addActivityEventListener(this)
  }

  override fun getName(): String = "FileSave"

  override fun invalidate() {
    ctx.removeActivityEventListener(this)
    super.invalidate()
  }

  @ReactMethod
  fun save(srcPath: String, fileName: String, mimeType: String, promise: Promise) {
    if (pending != null) {
      promise.reject(E_BUSY, "上一个文件还在存，稍等一下")
      return
    }
    val src = File(if (srcPath.startsWith("file://")) srcPath.substring(7) else srcPath)
    // Checked before the chooser opens, so the user never picks a place for nothing.
    if (!src.isFile || src.length() == 0L) {
      promise.reject(E_NO_FILE, "要保存的文件不存在")
      return
    }
    val activity = reactApplicationContext.currentActivity
    if (activity == null) {
      promise.reject(E_NO_ACTIVITY, "拿不到当前页面，稍后再试")
      return
    }
    pending = promise
    pendingSrc = src
    try {
      val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
        addCategory(Intent.CATEGORY_OPENABLE)
        type = mimeType
        putExtra(Intent.EXTRA_TITLE, fileName)
      }
      activity.startActivityForResult(intent, REQ_SAVE)
    } catch (e: Exception) {
      finish(promise, E_FAILED, "打不开系统的保存窗口")
    }
  }

  override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    if (requestCode != REQ_SAVE) return
    val promise = pending ?: return
    val src = pendingSrc ?: return
    if (resultCode != Activity.RESULT_OK) {
      finish(promise, E_CANCELED, "canceled")
      return
    }
    val uri = data?.data
    if (uri == null) {
      finish(promise, E_FAILED, "没拿到保存位置")
      return
    }
    // 复制在后台线程做；写失败走 reject。
    Thread {
      try {
        val out = ctx.contentResolver.openOutputStream(uri)
          ?: throw IllegalStateException("打不开保存位置")
        out.use { dst -> src.inputStream().use { it.copyTo(dst) } }
        finish(promise, null, uri.toString())
      } catch (e: Exception) {
        finish(promise, E_FAILED, e.message ?: "文件没存下来")
      }
    }.start()
  }

  override fun onNewIntent(intent: Intent) {
    // 无需处理
  }

  /** A null code resolves [text]; otherwise rejects with code and text. */
  private fun finish(promise: Promise, code: String?, text: String) {
    pending = null
    pendingSrc = null
    if (code == null) promise.resolve(text) else promise.reject(code, text)
  }

  private companion object {
    /** Must differ from the request codes of the other pickers on the same activity. */
    const val REQ_SAVE = 0x9C03
    const val E_BUSY = "E_FILE_BUSY"
    const val E_NO_FILE = "E_FILE_NO_FILE"
    const val E_NO_ACTIVITY = "E_FILE_NO_ACTIVITY"
    const val E_FAILED = "E_FILE_FAILED"
    const val E_CANCELED = "E_FILE_CANCELED"
  }
}
