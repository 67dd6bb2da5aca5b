/*
 * Exposes a React Native module that lets JS read, locate, install and remove an OCR model bundle
 * kept through OcrModelStore. install passes work to a background thread, where runInstall checks
 * its inputs and then claims the busy flag under LOCK, so only one install runs per module
 * instance. It downloads to a ".part" file with resumable ranges, checks the hash and length,
 * unzips into a ".tmp" staging directory, checks the required files and moves them into the
 * version directory. It then clears other entries under root and records metadata last. Progress
 * reaches JS as "OcrModelProgress" device events.
 */
package com.obtarix.ocr

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.zip.ZipInputStream

/// JS 入口：status / paths / install / remove
///
/// install 的下载大小不得超过 MAX_ZIP_BYTES。
class OcrModelModule(private val ctx: ReactApplicationContext) : ReactContextBaseJavaModule(ctx) {
  /**
   * JS finds this module under this name.
   */
  override fun getName() = "OcrModel"

  /// 已装模型状态
  @ReactMethod
  fun status(promise: Promise) {
    try {
      val entry = OcrModelStore.get(ctx)
      val map = Arguments.createMap()
      // A null "installed" key lets JS test a single field to see whether a model is recorded.
      if (entry == null) {
        map.putNull("installed")
      } else {
        val im = Arguments.createMap()
        im.putString("version", entry.version)
        im.putString("dir", entry.dir.absolutePath)
        im.putDouble("size", entry.size.toDouble())
        map.putMap("installed", im)
      }
      promise.resolve(map)
    } catch (e: Exception) {
      promise.reject(E_STATUS, e.message ?: "读取识字模型状态失败")
    }
  }

  /// 4 个文件绝对路径；未安装/文件缺失 resolve(null)
  @ReactMethod
  fun paths(promise: Promise) {
    try {
      val entry = OcrModelStore.get(ctx)
      // Missing metadata or any missing file resolves null rather than rejecting, so callers treat
      // both as not installed.
      if (entry == null) { promise.resolve(null); return }
      val det = OcrModelStore.find(entry.dir, OcrModelStore.DET)
      val rec = OcrModelStore.find(entry.dir, OcrModelStore.REC)
      val cls = OcrModelStore.find(entry.dir, OcrModelStore.CLS)
      val keys = OcrModelStore.find(entry.dir, OcrModelStore.DICT)
      if (det == null || rec == null || cls == null || keys == null) {
        promise.resolve(null)
        return
      }
      val map = Arguments.createMap()
      map.putString("detectionModelPath", det.absolutePath)
      map.putString("recognitionModelPath", rec.absolutePath)
      map.putString("classifierModelPath", cls.absolutePath)
      map.putString("dictionaryPath", keys.absolutePath)
      promise.resolve(map)
    } catch (e: Exception) {
      promise.reject(E_STATUS, e.message ?: "读取识字模型路径失败")
    }
  }

  /// 下载 → 校验 SHA-256 → 解压到版本目录 → 落 meta。支持 HTTP Range 续传。
  @ReactMethod
  fun install(opts: ReadableMap, promise: Promise) {
    // Download and unzip block, so they run off the bridge thread, and the promise is settled from
    // that thread.
    Thread { runInstall(opts, promise) }.start()
  }

  private fun runInstall(opts: ReadableMap, promise: Promise) {
    // Records whether this call set busy, so the finally block clears the flag only for the call
    // that owns it, not for a call rejected as busy.
    var locked = false
    try {
      val url = opts.getString("url") ?: ""
      val sha = (opts.getString("sha256") ?: "").lowercase()
      // JS numbers arrive as doubles; an absent size becomes 0, which fails the range check below.
      val size = if (opts.hasKey("size")) opts.getDouble("size").toLong() else 0L
      val version = opts.getString("version") ?: ""
      if (!url.startsWith("https://")) {
        promise.reject(E_URL, "识字模型地址不可信"); return
      }
      if (!sha.matches(Regex("^[0-9a-f]{64}$"))) {
        promise.reject(E_SHA, "识字模型指纹不合法"); return
      }
      // The upper bound is 64 MiB, so 67,108,864 bytes is the largest size accepted.
      if (size <= 0 || size > MAX_ZIP_BYTES) {
        promise.reject(E_SIZE, "识字模型大小不合法"); return
      }
      if (!OcrModelStore.isValidVersion(version)) {
        promise.reject(E_VERSION, "识字模型版本号不合法"); return
      }
      // The test and the set happen under one lock, so two threads cannot both see busy as false.
      synchronized(LOCK) {
        if (busy) { promise.reject(E_BUSY, "识字模型正在下载"); return }
        busy = true
        locked = true
      }

      val zipFile = OcrModelStore.zipOf(ctx, version)
      val partFile = File(zipFile.absolutePath + ".part")
      // A leftover part longer than the expected size cannot be a prefix of the file, so the
      // download restarts from zero.
      if (partFile.isFile && partFile.length() > size) partFile.delete()

      val got = download(url, partFile, size)
      if (got.sha256 != sha) { partFile.delete(); promise.reject(E_SHA, "识字模型校验失败（文件不完整）"); return }
      if (got.bytes != size) { partFile.delete(); promise.reject(E_SIZE, "识字模型大小不符"); return }

      if (zipFile.exists()) zipFile.delete()
      // renameTo can return false, for example across filesystems; the fallback copies the file
      // and then deletes the part.
      if (!partFile.renameTo(zipFile)) {
        partFile.copyTo(zipFile, overwrite = true)
        partFile.delete()
      }

      val root = OcrModelStore.root(ctx)
      val stagingDir = File(root, version + ".tmp")
      // Clears staging left by an earlier failed run before creating a fresh directory.
      stagingDir.deleteRecursively()
      if (!stagingDir.mkdirs()) throw IllegalStateException("建不了临时目录")
      unzip(zipFile, stagingDir)
      // 防御性核验：所需文件必须落地且非空
      for (name in OcrModelStore.FILE_NAMES) {
        val f = OcrModelStore.find(stagingDir, name)
        if (f == null || f.length() <= 0) throw IllegalStateException("压缩包里缺少 $name")
      }

      val dir = OcrModelStore.versionDir(ctx, version)
      // The old version directory is removed first so renameTo has a free target.
      dir.deleteRecursively()
      if (!stagingDir.renameTo(dir)) {
        stagingDir.copyRecursively(dir, overwrite = true)
        stagingDir.deleteRecursively()
      }
      zipFile.delete()
      partFile.delete()
      // 此前版本遗留目录清理
      root.listFiles()?.forEach { f ->
        if (f.name != OcrModelStore.META_FILE && f.absolutePath != dir.absolutePath) f.deleteRecursively()
      }
      // Metadata is written only after the files are in place and old entries are removed.
      OcrModelStore.put(ctx, version, got.bytes, sha)

      val map = Arguments.createMap()
      map.putString("version", version)
      map.putString("dir", dir.absolutePath)
      map.putDouble("size", got.bytes.toDouble())
      promise.resolve(map)
    } catch (e: Exception) {
      // finally still runs after this rejection or an earlier resolve, releasing busy.
      promise.reject(E_INSTALL, e.message ?: "识字模型安装失败")
    } finally {
      if (locked) synchronized(LOCK) { busy = false }
    }
  }

  @ReactMethod
  fun remove(promise: Promise) {
    try {
      // Resolves with whatever clear returns.
      promise.resolve(OcrModelStore.clear(ctx))
    } catch (e: Exception) {
      promise.reject(E_REMOVE, e.message ?: "删除失败")
    }
  }

  // MARK: - I/O（Range 续传 + 进度）

  private class Got(val bytes: Long, val sha256: String)

  /**
   * Each pass resumes from the current length of out. Example: total 1000 and out holds 400 bytes,
   * so the request sends "bytes=400-". A 206 response appends from 400, while a 200 means the
   * range was ignored, so the file is deleted and rewritten from 0.
   */
  private fun download(url: String, out: File, total: Long): Got {
    var resent = false
    while (true) {
      var have = if (out.isFile) out.length() else 0L
      if (total > 0 && have > total) { out.delete(); have = 0L }
      // A file that already matches the total skips the network and is only hashed.
      if (total > 0 && have == total) return Got(have, sha256Of(out))

      val conn = open(url, have)
      try {
        val code = conn.responseCode
        // A 416 with a partial file deletes it and retries once from zero; resent stops a second
        // retry.
        if (code == 416 && have > 0 && !resent) {
          out.delete(); resent = true; continue
        }
        if (code !in 200..299) throw IllegalStateException("下载失败（HTTP $code）")

        val resume = have > 0 && code == HttpURLConnection.HTTP_PARTIAL
        var bytes = if (resume) have else 0L
        if (!resume && out.isFile) out.delete()

        emitProgress(bytes, total)
        var lastEmit = bytes
        conn.inputStream.use { input ->
          FileOutputStream(out, resume).use { fos ->
            val buf = ByteArray(1 shl 20)
            while (true) {
              val n = input.read(buf)
              if (n <= 0) break
              fos.write(buf, 0, n)
              bytes += n
              // Progress fires about every PROGRESS_STEP (1 MiB) bytes, plus once before and once
              // after the loop.
              if (bytes - lastEmit >= PROGRESS_STEP) {
                lastEmit = bytes
                emitProgress(bytes, total)
              }
            }
            fos.flush()
            // A sync failure is ignored; the hash is read back from the file afterwards.
            try { fos.fd.sync() } catch (e: Exception) {}
          }
        }
        emitProgress(bytes, total)
        // The hash covers the whole file, including any resumed prefix.
        return Got(bytes, sha256Of(out))
      } finally {
        conn.disconnect()
      }
    }
  }

  private fun open(url: String, start: Long): HttpURLConnection {
    val conn = URL(url).openConnection() as HttpURLConnection
    conn.requestMethod = "GET"
    conn.connectTimeout = 20_000
    conn.readTimeout = 60_000
    conn.instanceFollowRedirects = true
    // An open-ended range asks for everything from start to the end.
    if (start > 0) conn.setRequestProperty("Range", "bytes=$start-")
    return conn
  }

  private fun unzip(zip: File, dest: File) {
    ZipInputStream(zip.inputStream().buffered()).use { zis ->
      while (true) {
        val entry = zis.nextEntry ?: break
        // Backslashes are normalized so the check below also sees Windows-style separators.
        val name = entry.name.replace('\\', '/')
        // Rejects absolute names and any name containing "..", which also rejects names like
        // "a..b".
        if (name.startsWith("/") || name.contains("..")) {
          throw IllegalStateException("压缩包里有非法路径：$name")
        }
        if (entry.isDirectory) {
          File(dest, name).mkdirs()
        } else {
          val outFile = File(dest, name)
          outFile.parentFile?.mkdirs()
          FileOutputStream(outFile).use { fos ->
            zis.copyTo(fos)
          }
        }
        zis.closeEntry()
      }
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
    // Lowercase hex of 64 characters, comparable with the lowercased expected sha.
    return md.digest().joinToString("") { "%02x".format(it) }
  }

  /**
   * Errors are swallowed, so a failed progress event does not abort the download.
   */
  private fun emitProgress(bytes: Long, total: Long) {
    try {
      val map = Arguments.createMap()
      map.putDouble("bytes", bytes.toDouble())
      map.putDouble("total", total.toDouble())
      ctx.emitDeviceEvent("OcrModelProgress", map)
    } catch (e: Exception) {}
  }

  private companion object {
    const val MAX_ZIP_BYTES = 64L * 1024 * 1024
    const val PROGRESS_STEP = 1L shl 20
    const val E_STATUS = "E_OCR_STATUS"
    const val E_URL = "E_OCR_URL"
    const val E_SHA = "E_OCR_SHA"
    const val E_SIZE = "E_OCR_SIZE"
    const val E_VERSION = "E_OCR_VERSION"
    const val E_BUSY = "E_OCR_BUSY"
    const val E_INSTALL = "E_OCR_INSTALL"
    const val E_REMOVE = "E_OCR_REMOVE"
  }

  /**
   * LOCK and busy are instance fields, so the one-install rule holds per module instance.
   */
  private val LOCK = Any()
  @Volatile private var busy = false
}
