/*
 * Lets JavaScript open the system document picker through pickBill and get back a map of file
 * name, decoded text and byte count. pickBill stores its promise in pending and starts the picker.
 * The result arrives in onActivityResult, which reads the chosen content on a background thread,
 * turns spreadsheet data into CSV through XlsxToCsv or decodes the bytes as text, then settles the
 * promise. Only one pick can be outstanding: finish and finishMap clear pending before settling,
 * and a call made while pending is set is rejected as busy.
 */
package com.obtarix.bill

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
import com.facebook.react.bridge.WritableMap
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction

/**
 * 账单导入的文件选择——走系统文件选择器。
 *
 * 选中后「读出 + 解码」全在原生做完，只给 JS 一个 {name, text, bytes}。
 * xlsx 用 `XlsxToCsv.convert` 就地转成 CSV 字符串再交回 JS。
 */
class BillPickerModule(private val ctx: ReactApplicationContext) :
  ReactContextBaseJavaModule(ctx), ActivityEventListener {

  /**
   * Set only in pickBill and cleared only by finish or finishMap. While it is non-null, new picks
   * are refused.
   */
  private var pending: Promise? = null

  init {
    // Without this registration, onActivityResult is never called and pending is never settled.
    ctx.addActivityEventListener(this)
  }

  override fun getName(): String = "BillPicker"

  override fun invalidate() {
    // Stops a disposed module from receiving picker results.
    ctx.removeActivityEventListener(this)
    super.invalidate()
  }

  /**
   * 弹系统文件选择器，resolve `{ name: 文件名, bytes: 大小, text: 内容文本 }`；
   * 用户取消则 reject E_BILL_CANCELED。xlsx 在原生侧就转成 CSV 再交回来。
   */
  @ReactMethod
  fun pickBill(promise: Promise) {
    if (pending != null) {
      promise.reject(
        E_BUSY,
        "上一份账单还在读，稍等一下",
      )
      return
    }
    val activity = reactApplicationContext.currentActivity
    if (activity == null) {
      promise.reject(
        E_NO_ACTIVITY,
        "拿不到当前页面，稍后再试",
      )
      return
    }
    // Stored before the picker starts so that onActivityResult can find the promise.
    pending = promise
    try {
      val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
        addCategory(Intent.CATEGORY_OPENABLE)
        // The wildcard type lets the EXTRA_MIME_TYPES list below decide which files are
        // selectable.
        type = "*/*"
        putExtra(
          Intent.EXTRA_MIME_TYPES,
          arrayOf(
            "text/*",
            "text/comma-separated-values",
            "text/csv",
            "text/plain",
            "application/csv",
            "application/vnd.ms-excel",
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            "application/octet-stream",
          ),
        )
      }
      activity.startActivityForResult(intent, REQ_PICK)
    } catch (e: Exception) {
      // finish clears pending, so a failed launch does not leave later calls stuck as busy.
      finish(promise, null, "打不开系统的文件选择器")
    }
  }

  override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    // Results for other request codes are not this module's and are ignored.
    if (requestCode != REQ_PICK) return
    // A result that arrives with no pending promise is dropped.
    val promise = pending ?: return
    if (resultCode != Activity.RESULT_OK) {
      finish(promise, null, null)  // 用户取消 → reject E_BILL_CANCELED
      return
    }
    val uri = data?.data
    if (uri == null) {
      finish(promise, null, "没拿到文件")
      return
    }
    // 读文件、xlsx 转 CSV、解码都在后台线程做；
    // 读失败也走 promise reject，不崩主流程。
    Thread {
      try {
        // Throws when the file is too large or unreadable; the catch below turns that into a
        // rejection.
        val raw = readCapped(uri)
        if (raw.isEmpty()) {
          finish(promise, null, "这个文件是空的")
          return@Thread
        }
        val name = displayName(uri)
        // xlsx → 就地转 CSV 字符串；其余按字节解码文本。
        val text: String = if (XlsxToCsv.looksLikeXlsx(raw, name)) {
          XlsxToCsv.convert(raw)
            ?: throw IllegalStateException(
              "这份 Excel 没读出来；也可以在微信里选「用于个人对账」下载 CSV",
            )
        } else {
          decode(raw)
        }
        // bytes is the raw file length, not the length of the decoded text.
        val out = Arguments.createMap().apply {
          putString("name", name)
          putString("text", text)
          // 文件真实字节数。
          putDouble("bytes", raw.size.toDouble())
        }
        finishMap(promise, out)
      } catch (e: Exception) {
        // The exception message, such as the size-limit or Excel text, is passed through to
        // JavaScript.
        finish(promise, null, e.message ?: "这份账单没读出来")
      }
    }.start()
  }

  override fun onNewIntent(intent: Intent) {
    // 无需处理
  }

  /** content → 原始字节，带上限。 */
  private fun readCapped(uri: Uri): ByteArray {
    val input = ctx.contentResolver.openInputStream(uri)
      ?: throw IllegalStateException("读不到这个文件")
    input.use { stream ->
      val buf = ByteArrayOutputStream()
      val chunk = ByteArray(8 * 1024)
      var total = 0
      while (true) {
        val n = stream.read(chunk)
        // read returns -1 at end of stream. With a non-empty chunk, n <= 0 only happens at the
        // end.
        if (n <= 0) break
        total += n
        // The check runs before writing: a file of exactly 8,388,608 bytes passes, and one more
        // byte rejects it.
        if (total > MAX_BYTES) {
          throw IllegalStateException("文件太大了（超过 8MB），账单一般没这么大")
        }
        buf.write(chunk, 0, n)
      }
      return buf.toByteArray()
    }
  }

  /** 字节 → 文本：UTF-8 优先 → GB18030 兜底 → 最后损坏替换（不抛）。 */
  private fun decode(raw: ByteArray): String {
    // 先试 UTF-8，再试 GB18030（或忽略损坏的替换解码）
    val text = try {
      // REPORT makes invalid UTF-8 throw instead of inserting replacement characters, which
      // triggers the GB18030 fallback.
      Charsets.UTF_8.newDecoder()
        .onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT)
        .decode(ByteBuffer.wrap(raw))
        .toString()
    } catch (e: Exception) {
      // UTF-8 严格解失败 → GB18030（GB2312/GBK 超集）。
      try {
        // Charset.decode replaces bad input rather than throwing, so the inner catch is reached
        // only if the charset cannot be loaded.
        Charset.forName("GB18030").decode(ByteBuffer.wrap(raw)).toString()
      } catch (e2: Exception) {
        // GB18030 也解不出，替换解码保底
        String(raw, Charsets.UTF_8)
      }
    }
    // 去 BOM 与 \u0000 字符
    return text.removePrefix("\uFEFF").replace("\u0000", "")
  }

  /** 从 content 的元数据捞显示名（拿不到就取路径末段）。 */
  private fun displayName(uri: Uri): String {
    var name: String? = null
    try {
      // The query may return null. use closes the cursor either way.
      ctx.contentResolver.query(uri, null, null, null, null)?.use { c ->
        val col = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
        if (col >= 0 && c.moveToFirst()) name = c.getString(col)
      }
    } catch (e: Exception) {
      // 元数据捞不到 → 走路径末段兜底
    }
    // Falls back in order: a non-empty display name, then the last path segment, then a fixed
    // default.
    return name?.takeIf { it.isNotEmpty() } ?: uri.lastPathSegment ?: "账单文件"
  }

  /**
   * An error message takes priority over everything else. When both err and text are null, the
   * call is treated as a user cancel.
   */
  private fun finish(promise: Promise, text: String?, err: String?) {
    pending = null
    when {
      err != null -> promise.reject(E_BILL, err)
      text == null -> promise.reject(E_CANCELED, "canceled")
      else -> promise.resolve(text)
    }
  }

  /** 成功路径：把 {name, text, bytes} 映射 resolve 给 JS。 */
  private fun finishMap(promise: Promise, map: WritableMap) {
    pending = null
    promise.resolve(map)
  }

  private companion object {
    /**
     * Identifies this module's picker result in onActivityResult.
     */
    const val REQ_PICK = 0x9C01
    // 单文件上限 8MB。
    const val MAX_BYTES = 8 * 1024 * 1024
    const val E_BUSY = "E_BILL_BUSY"
    const val E_NO_ACTIVITY = "E_BILL_NO_ACTIVITY"
    const val E_BILL = "E_BILL_FAILED"
    const val E_CANCELED = "E_BILL_CANCELED"
  }
}
