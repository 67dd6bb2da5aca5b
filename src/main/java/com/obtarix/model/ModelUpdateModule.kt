/*
 * Exposes a JavaScript-callable native module that reports on-device model state and device
 * capacity, and installs, removes or rolls back per-kind model files kept by ModelStore. apply
 * validates its spec, claims a single download slot under LOCK and runs download on a background
 * thread. download resumes a .part file with HTTP Range, streams it in 1 MB blocks while emitting
 * progress events, and returns the byte count and SHA-256. Only after both checks pass is the part
 * renamed to .gguf, recorded with ModelStore.put and older versions pruned. Each React method
 * answers through its Promise, rejecting with a companion error code.
 */
package com.obtarix.model

import android.app.ActivityManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.StatFs
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.obtarix.ota.DeviceBucket
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/**
 * 端侧模型 OTA。供前端模型下载页直接调用：
 *
 *  - status          : 各档模型的来源/版本/路径 + 当前网络/机型（给模型下载页展示）
 *  - capabilities    : 机型能力（总 RAM / 可用存储）
 *  - apply(spec)     : 下载 → 断点续传 → 校验 SHA-256 → 落到 models 目录 → 记账
 *  - remove(kind)    : 删除一档 OTA 模型
 *  - rollback()      : 删除意图端侧 OTA 模型
 *
 * 取舍：
 *  - status.wifi 报告当前是否为 Wi-Fi，前端据此提示/引导联网。
 *  - 下载为断点续传(Range)、分块写入、完成后求 SHA-256 校验，校验失败删除。
 *  - 进度经 DeviceEventEmitter("ModelUpdateProgress", {kind,bytes,total}) 推给前端。
 */
class ModelUpdateModule(private val ctx: ReactApplicationContext) :
  ReactContextBaseJavaModule(ctx) {

  override fun getName(): String = "ModelUpdate"

  /** 同一时刻只允许一个模型在下载。 */
  private val LOCK = Any()
  /**
   * Kind being downloaded, or null when the slot is free; read and written only inside
   * synchronized(LOCK), and cleared in apply's finally.
   */
  @Volatile private var busyKind: String? = null

  @ReactMethod
  fun status(promise: Promise) {
    try {
      val bucket = DeviceBucket.of(ctx)
      val ota = ModelStore.all(ctx)
      // 每档 OTA 模型的来源/版本/路径；未下载的档位为 null
      val models = Arguments.createMap()
      for (kind in ModelStore.KINDS) {
        val e = ota[kind]
        // Kinds without a ModelStore entry appear as explicit nulls, so models always has one key
        // per entry of KINDS.
        if (e == null) { models.putNull(kind); continue }
        val item = Arguments.createMap()
        item.putString("source", "ota")
        item.putString("version", e.version)
        item.putString("path", e.file.absolutePath)
        item.putDouble("size", e.size.toDouble())
        models.putMap(kind, item)
      }
      // 意图端侧模型：有 OTA 版报 ota，否则报随包 asset
      val intentOta = ota[ModelStore.KIND_INTENT]
      val m = Arguments.createMap()
      m.putBoolean("wifi", isWifi())
      m.putInt("bucket", bucket)
      m.putMap("models", models)
      // The top-level source, version, path and size describe only the intent kind; without an OTA
      // entry they fall back to "asset", empty strings and 0.
      m.putString("source", intentOta?.let { "ota" } ?: "asset")
      m.putString("version", intentOta?.version ?: "")
      m.putString("path", intentOta?.file?.absolutePath ?: "")
      m.putDouble("size", intentOta?.size?.toDouble() ?: 0.0)
      promise.resolve(m)
    } catch (e: Exception) {
      promise.reject(E_STATUS, e.message ?: "读取模型状态失败")
    }
  }

  @ReactMethod
  fun capabilities(promise: Promise) {
    try {
      // 总 RAM（MB） + 可用存储（MB）
      val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
      val mi = ActivityManager.MemoryInfo()
      am.getMemoryInfo(mi)
      val stat = StatFs(ctx.filesDir.absolutePath)
      val m = Arguments.createMap()
      // Byte counts are divided by 1024*1024, so 4294967296 bytes of RAM reports 4096.0; storage
      // is measured on the volume holding filesDir.
      m.putDouble("totalRamMb", mi.totalMem.toDouble() / (1024.0 * 1024.0))
      m.putDouble("freeStorageMb", stat.availableBytes.toDouble() / (1024.0 * 1024.0))
      promise.resolve(m)
    } catch (e: Exception) {
      promise.reject(E_STATUS, e.message ?: "读取机型信息失败")
    }
  }

  @ReactMethod
  fun apply(opts: ReadableMap, promise: Promise) {
    // 下载是耗时逻辑，放后台线程；同一时刻只允许一个模型下（LOCK）
    Thread {
      var acquired = false
      try {
        val kind = opts.getString("kind") ?: ""
        val url = opts.getString("url") ?: ""
        val sha256 = (opts.getString("sha256") ?: "").lowercase()
        // A missing size becomes 0, which disables the stale-part trim, the early return in
        // download and the final size check.
        val size = if (opts.hasKey("size")) opts.getDouble("size").toLong() else 0L
        val version = opts.getString("version") ?: ""

        // ---- 入参与来源校验 ----
        if (!ModelStore.isValidKind(kind)) {
          promise.reject(E_KIND, "模型类型不合法"); return@Thread
        }
        // Only https URLs whose host ends with the checked suffix pass; a string the URL parser
        // rejects throws and ends as E_DOWNLOAD.
        if (!url.startsWith("https://") || !URL(url).host.endsWith(".myqcloud.com")) {
          promise.reject(E_URL, "模型地址不可信"); return@Thread
        }
        // sha256 was lowercased above, so uppercase hex passes here and compares equal to
        // sha256Of's lowercase output.
        if (!sha256.matches(Regex("^[0-9a-f]{64}$"))) {
          promise.reject(E_SHA, "模型指纹不合法"); return@Thread
        }
        if (!version.matches(Regex("^[A-Za-z0-9._-]{1,40}$"))) {
          promise.reject(E_VERSION, "模型版本号不合法"); return@Thread
        }

        // Checking and claiming busyKind under one lock stops two apply calls from both starting;
        // the second is rejected with E_BUSY instead of waiting.
        synchronized(LOCK) {
          if (busyKind != null) {
            promise.reject(E_BUSY, "已经有一个模型正在下载")
            return@Thread
          }
          busyKind = kind
        }
        // Set only after the claim succeeds, so the finally never clears a slot owned by another
        // call.
        acquired = true

        val dir = ModelStore.dir(ctx)
        // 下到临时文件(.part)，校验通过再 rename 成正式 .gguf
        val part = File(dir, "$kind-$version.part")
        // 残留 part 若已大于声明 size，说明脏数据，重下
        if (size > 0 && part.isFile && part.length() > size) part.delete()

        // Network or HTTP failure throws into the catch as E_DOWNLOAD, leaving the .part file for
        // a later resume.
        val downloaded = download(kind, url, part, size)

        // 校验：SHA-256（必需）+ 大小（如给了）
        if (downloaded.sha256 != sha256) {
          part.delete()
          promise.reject(E_SHA, "模型校验失败（文件不完整）"); return@Thread
        }
        if (size > 0 && downloaded.bytes != size) {
          part.delete()
          promise.reject(E_SIZE, "模型大小不符"); return@Thread
        }

        val target = File(dir, "$kind-$version.gguf")
        // Deleting first lets a reinstall of the same kind and version rename over it; if renameTo
        // still fails, copy-then-delete is used.
        if (target.exists()) target.delete()
        if (!part.renameTo(target)) {
          // rename 失败时兜底：拷贝
          part.copyTo(target, overwrite = true); part.delete()
        }
        // The new file is recorded before prune, which is given target.name to keep.
        ModelStore.put(ctx, kind, version, target, downloaded.bytes, sha256)
        // 清理该档除新文件外的旧版本
        ModelStore.prune(ctx, kind, target.name)

        val r = Arguments.createMap()
        r.putString("kind", kind)
        r.putString("version", version)
        r.putString("path", target.absolutePath)
        r.putDouble("size", downloaded.bytes.toDouble())
        promise.resolve(r)
      } catch (e: Exception) {
        promise.reject(E_DOWNLOAD, e.message ?: "模型下载失败")
      } finally {
        if (acquired) synchronized(LOCK) { busyKind = null }
      }
    }.start()
  }

  @ReactMethod
  fun remove(kind: String, promise: Promise) {
    try {
      if (!ModelStore.isValidKind(kind)) { promise.reject(E_KIND, "模型类型不合法"); return }
      promise.resolve(ModelStore.remove(ctx, kind))
    } catch (e: Exception) { promise.reject(E_REMOVE, e.message ?: "删除失败") }
  }

  @ReactMethod
  fun rollback(promise: Promise) {
    try {
      // 删意图 OTA 模型
      ModelStore.remove(ctx, ModelStore.KIND_INTENT)
      promise.resolve(true)
    } catch (e: Exception) { promise.reject(E_ROLLBACK, e.message ?: "回滚失败") }
  }

  // ============ 下载（断点续传 + SHA-256 + 进度）============

  private class Got(val bytes: Long, val sha256: String)

  /**
   * 支持断点续传的下载。out 已有内容则发 Range 续传；否则从头下。
   * 返回最终文件的（字节数, SHA-256）。网络错误抛出，由 apply 转成 reject。
   */
  private fun download(kind: String, url: String, out: File, total: Long): Got {
    /**
     * Allows exactly one restart after a 416; a second 416 reaches the HTTP error throw.
     */
    var attemptedReset = false
    while (true) {
      // The resume point is the current size of out; a part longer than total is discarded and the
      // download restarts from zero.
      var start = if (out.isFile) out.length() else 0L
      if (total > 0 && start > total) {
        out.delete()
        start = 0L
      }
      // 已下完（且大小对得上）直接算哈希返回，不再请求
      if (total > 0 && start == total) return Got(start, sha256Of(out))

      val conn = open(url, start)
      try {
        val code = conn.responseCode
        // 416 + 已有部分：续传点越界 → 删除脏 part，从头重下（只重试一次）
        if (code == 416 && start > 0 && !attemptedReset) {
          // For example, a part whose offset the server rejects with 416 is deleted, and the loop
          // retries once with no Range header.
          attemptedReset = true
          out.delete()
          continue
        }
        if (code !in 200..299) {
          throw IllegalStateException("下载失败（HTTP $code）")
        }

        // 判定是续传还是从头：Range 请求返回 206 才是真续传；返回 200 表示服务端不支持 Range
        val resuming = start > 0 && code == HttpURLConnection.HTTP_PARTIAL
        // Bytes are appended only on a 206 reply; a 200 means the whole body is coming, so the old
        // part is dropped and writing starts at 0. With 40 MB on disk, 206 continues at 41943040
        // while 200 restarts at 0.
        val offset = if (resuming) start else 0L
        if (!resuming && out.isFile) out.delete() // 从头下就清掉旧 part

        var written = offset
        emitProgress(kind, written, total)
        var lastReport = written

        conn.inputStream.use { input ->
          FileOutputStream(out, resuming).use { fos ->
            val buf = ByteArray(1 shl 20) // 1MB 块
            // Progress fires each time at least PROGRESS_STEP bytes accumulate since the last
            // report, plus once before and once after the stream.
            while (true) {
              val n = input.read(buf)
              if (n <= 0) break
              fos.write(buf, 0, n)
              written += n
              // 每 1MB 推一次进度（避免事件风暴）
              if (written - lastReport >= PROGRESS_STEP) {
                lastReport = written
                emitProgress(kind, written, total)
              }
            }
            fos.flush()
            // sync pushes the bytes to storage before hashing; a sync failure is ignored.
            try { fos.fd.sync() } catch (_: Exception) {}
          }
        }
        emitProgress(kind, written, total)
        // written counts from offset to stream end and is what apply compares with size; the hash
        // covers the whole file, resumed bytes included.
        return Got(written, sha256Of(out))
      } finally {
        conn.disconnect()
      }
    }
  }

  private fun open(url: String, start: Long): HttpURLConnection {
    // Timeouts are in milliseconds: 20 s to connect, 60 s between reads; redirects are followed.
    return (URL(url).openConnection() as HttpURLConnection).apply {
      requestMethod = "GET"
      connectTimeout = 20_000
      readTimeout = 60_000
      instanceFollowRedirects = true
      // An open-ended Range asks for everything from start; at 0 no header is sent and the full
      // body is expected.
      if (start > 0) setRequestProperty("Range", "bytes=$start-")
    }
  }

  private fun sha256Of(f: File): String {
    val md = MessageDigest.getInstance("SHA-256")
    f.inputStream().use { input ->
      val buf = ByteArray(1 shl 20)
      while (true) {
        val n = input.read(buf)
        if (n <= 0) break
        md.update(buf, 0, n)
      }
    }
    // Each digest byte becomes two lowercase hex digits, 64 characters in all, the form apply
    // requires of sha256.
    return md.digest().joinToString("") { "%02x".format(it) }
  }

  private fun emitProgress(kind: String, bytes: Long, total: Long) {
    try {
      val m = Arguments.createMap()
      m.putString("kind", kind)
      m.putDouble("bytes", bytes.toDouble())
      m.putDouble("total", total.toDouble())
      // total is 0 when apply received no size.
      ctx.emitDeviceEvent("ModelUpdateProgress", m)
    } catch (_: Exception) {
      // 推送进度失败不影响下载
    }
  }

  // ============ 网络 ============

  private fun isWifi(): Boolean {
    return try {
      val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
      val net = cm.activeNetwork ?: return false
      val caps = cm.getNetworkCapabilities(net) ?: return false
      caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
    } catch (_: Exception) { false }
  }

  private companion object {
    const val PROGRESS_STEP = 1_048_576L // 每累计 1MB 推一次进度
    const val E_KIND = "E_MODEL_KIND"
    const val E_BUSY = "E_MODEL_BUSY"
    const val E_DOWNLOAD = "E_MODEL_DOWNLOAD"
    const val E_REMOVE = "E_MODEL_REMOVE"
    const val E_ROLLBACK = "E_MODEL_ROLLBACK"
    const val E_SHA = "E_MODEL_SHA"
    const val E_SIZE = "E_MODEL_SIZE"
    const val E_STATUS = "E_MODEL_STATUS"
    const val E_URL = "E_MODEL_URL"
    const val E_VERSION = "E_MODEL_VERSION"
  }
}
