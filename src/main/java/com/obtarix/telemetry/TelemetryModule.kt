/*
 * Exposes a React Native module named "Telemetry" whose three promise-based methods gather device,
 * memory, storage, exit-history and network facts into bridge maps or arrays for JavaScript.
 * getMetrics is the main collector. It calls the private helpers for installer package, GPU
 * renderer, app-directory size and emulator check. It also raises the shared TelemetryState peak
 * through samplePss and reads its startup and frame counters, which this module never writes.
 * getExitReasons attaches trace text via readTrace, and most probes catch their own errors and
 * fall back to empty, zero or null values so one failure does not sink the whole call.
 */
package com.obtarix.telemetry

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.opengl.EGL14
import android.opengl.GLES20
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.telephony.TelephonyManager
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.ByteArrayOutputStream
import java.io.File
import javax.microedition.khronos.egl.EGL10
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.egl.EGLContext
import javax.microedition.khronos.egl.EGLDisplay
import javax.microedition.khronos.egl.EGLSurface

class TelemetryModule(private val ctx: ReactApplicationContext) : ReactContextBaseJavaModule(ctx) {

  override fun getName(): String = "Telemetry"

  @ReactMethod
  fun getMetrics(promise: Promise) {
    try {
      val w = Arguments.createMap()
      val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
      val mi = ActivityManager.MemoryInfo()
      am.getMemoryInfo(mi)
      // Byte counts are divided by 1048576.0 to give MiB as a double, e.g. 4294967296 bytes
      // becomes 4096.0.
      w.putDouble("totalMemMb", mi.totalMem / 1048576.0)
      w.putDouble("availMemMb", mi.availMem / 1048576.0)

      val dm = ctx.resources.displayMetrics
      w.putInt("screenPxW", dm.widthPixels)
      w.putInt("screenPxH", dm.heightPixels)
      w.putInt("densityDpi", dm.densityDpi)

      // Stays 0 if the PSS query throws, so appPssMb reports 0 and samplePss(0) leaves the
      // recorded peak unchanged.
      var pssKb = 0
      try {
        val pmi = am.getProcessMemoryInfo(intArrayOf(android.os.Process.myPid()))
        pssKb = pmi.firstOrNull()?.totalPss ?: 0
      } catch (_: Throwable) {}
      w.putDouble("appPssMb", pssKb / 1024.0)

      try {
        val stat = StatFs(Environment.getDataDirectory().absolutePath)
        w.putDouble("storageFreeMb", stat.availableBytes / 1048576.0)
        w.putDouble("storageTotalMb", stat.totalBytes / 1048576.0)
      } catch (_: Throwable) {
        // Both storage keys are nulled together, so JavaScript sees either a full pair or neither.
        w.putNull("storageFreeMb"); w.putNull("storageTotalMb")
      }

      w.putString("versionName", "1.0.41")
      w.putInt("versionCode", 42)
      // Build.DISPLAY is cut to at most 40 characters, and null becomes an empty string.
      w.putString("osRelease", (Build.DISPLAY ?: "").take(40))
      w.putString("installChannel", installChannel())

      // 峰值内存 PSS（进程内采样峰值）
      w.putDouble("memPeakMb", TelemetryState.samplePss(pssKb) / 1024.0)
      // GPU 型号（尽力：EGL pbuffer + GL_RENDERER）
      w.putString("gpu", gpuRenderer())
      w.putInt("cpuCores", Runtime.getRuntime().availableProcessors())
      w.putString("abi", Build.SUPPORTED_ABIS.firstOrNull() ?: "")
      w.putBoolean("isEmu", isEmulator())
      // 应用数据目录大小：files+cache 递归累加
      w.putDouble("appStorageMb", dirSizeMb())
      // 冷启动 / 流畅度（取自 TelemetryState）
      w.putInt("coldStartMs", TelemetryState.coldStartMs)
      w.putInt("slowFrames", TelemetryState.slowFrames)
      w.putInt("totalFrames", TelemetryState.totalFrames)

      promise.resolve(w)
    } catch (e: Throwable) {
      // Only errors outside the inner try blocks reach here, such as a failed service lookup or
      // display-metrics read, and they reject with code "metrics_fail".
      promise.reject("metrics_fail", e)
    }
  }

  // 读取退出记录的 trace 文本（最多 8000 字节，按 UTF-8 解码）
  private fun readTrace(info: ApplicationExitInfo): String {
    // 流 I/O 在任何失败时一律返回空串。
    val stream = try { info.getTraceInputStream() } catch (_: Throwable) { null } ?: return ""
    return try {
      stream.use { input ->
        val out = ByteArrayOutputStream()
        val buf = ByteArray(4096)
        var total = 0
        val limit = 8000
        while (total < limit) {
          // Caps each read so the total never passes the limit; e.g. the first read asks 4096
          // bytes, the second asks 3904, and then the loop ends at 8000.
          val want = minOf(buf.size, limit - total)
          val n = input.read(buf, 0, want)
          // A return of -1 marks end of stream. Zero cannot come from a request of zero bytes,
          // because want is at least 1 while total is under the limit.
          if (n <= 0) break
          out.write(buf, 0, n)
          total += n
        }
        String(out.toByteArray(), Charsets.UTF_8)
      }
    } catch (_: Throwable) {
      ""
    }
  }

  @ReactMethod
  fun getExitReasons(promise: Promise) {
    // Resolved even on failure or below API 30, in which case JavaScript gets an empty or partial
    // array rather than a rejection.
    val arr = Arguments.createArray()
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // 仅取近 7 天的退出原因事件
        val sinceMs = System.currentTimeMillis() - 7L * 24 * 3600 * 1000
        // 取最近 12 条；pid 传 0 表示本应用全部进程
        val list = am.getHistoricalProcessExitReasons(ctx.packageName, 0, 12)
        for (e in list) {
          // Records from the last 12 that are older than 604800000 ms (7 days) are skipped, so the
          // result can hold fewer than 12 entries.
          if (e.timestamp < sinceMs) continue
          when (e.reason) {
            // 崩溃（REASON_CRASH=4 与 REASON_CRASH_NATIVE=5）均记为 native，ANR 记为 anr，其余忽略
            ApplicationExitInfo.REASON_CRASH_NATIVE,
            ApplicationExitInfo.REASON_CRASH -> {
              val m = Arguments.createMap()
              m.putString("kind", "native")
              m.putDouble("timestamp", e.timestamp.toDouble())
              // The numeric reason code is sent as a string, which keeps crash and native-crash
              // entries apart even though both are labelled native.
              m.putString("reason", e.reason.toString())
              m.putString("description", (e.description ?: "").take(200))
              m.putString("stack", readTrace(e))
              arr.pushMap(m)
            }
            ApplicationExitInfo.REASON_ANR -> {
              val m = Arguments.createMap()
              m.putString("kind", "anr")
              m.putDouble("timestamp", e.timestamp.toDouble())
              m.putString("reason", e.reason.toString())
              m.putString("description", (e.description ?: "").take(200))
              m.putString("stack", readTrace(e))
              arr.pushMap(m)
            }
          }
        }
      }
    } catch (_: Throwable) {}
    promise.resolve(arr)
  }

  @ReactMethod
  fun getNetworkInfo(promise: Promise) {
    val w = Arguments.createMap()
    // Wi-Fi is tested before cellular, so a network reporting both transports is labelled wifi,
    // and no active network gives other.
    var type = "other"
    try {
      val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
      val net = cm.activeNetwork
      val nc = if (net != null) cm.getNetworkCapabilities(net) else null
      type = when {
        nc == null -> "other"
        nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
        nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "mobile"
        else -> "other"
      }
    } catch (_: Throwable) {}
    w.putString("type", type)
    try {
      // The safe cast plus the elvis fallback give an empty carrier when no telephony service is
      // available.
      val tm = ctx.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
      w.putString("carrier", (tm?.networkOperatorName ?: "").take(40))
    } catch (_: Throwable) { w.putString("carrier", "") }
    promise.resolve(w)
  }

  // 应用安装渠道：安装来源的包名
  private fun installChannel(): String {
    return try {
      val pm = ctx.packageManager
      // API 30 and later use getInstallSourceInfo, while older versions use the deprecated
      // installer lookup. A null installer yields an empty string, and names are cut to 64
      // characters.
      val src = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        pm.getInstallSourceInfo(ctx.packageName).installingPackageName
      } else {
        @Suppress("DEPRECATION") pm.getInstallerPackageName(ctx.packageName)
      }
      (src ?: "").take(64)
    } catch (_: Throwable) { "" }
  }

  private fun gpuRenderer(): String {
    // 最小化 EGL pbuffer + glGetString(GL_RENDERER)；任何失败返回空串
    var renderer = ""
    // Declared outside the try so that finally can release whatever was created before a failure.
    var egl: EGL10? = null
    var dpy: EGLDisplay? = null
    var glctx: EGLContext? = null
    var surf: EGLSurface? = null
    try {
      egl = EGLContext.getEGL() as EGL10
      dpy = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY)
      val ver = IntArray(2)
      egl.eglInitialize(dpy, ver)
      val cfgAttr = intArrayOf(EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL10.EGL_NONE)
      val cfgs = arrayOfNulls<EGLConfig>(1)
      val num = IntArray(1)
      egl.eglChooseConfig(dpy, cfgAttr, cfgs, 1, num)
      // An early return here still runs finally, which terminates the initialized display.
      val cfg = cfgs[0] ?: return ""
      val ctxAttr = intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE)
      glctx = egl.eglCreateContext(dpy, cfg, EGL10.EGL_NO_CONTEXT, ctxAttr)
      // A 1x1 pbuffer gives the context a surface to be made current on, which glGetString needs
      // in order to answer.
      surf = egl.eglCreatePbufferSurface(dpy, cfg, intArrayOf(EGL10.EGL_WIDTH, 1, EGL10.EGL_HEIGHT, 1, EGL10.EGL_NONE))
      egl.eglMakeCurrent(dpy, surf, surf, glctx)
      renderer = (GLES20.glGetString(GLES20.GL_RENDERER) ?: "").take(80)
    } catch (_: Throwable) {
    } finally {
      // 释放 EGL 资源；释放失败不影响返回值
      try {
        if (egl != null && dpy != null) {
          // The context is unbound before the surface and context are destroyed.
          egl.eglMakeCurrent(dpy, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT)
          if (surf != null) egl.eglDestroySurface(dpy, surf)
          if (glctx != null) egl.eglDestroyContext(dpy, glctx)
          egl.eglTerminate(dpy)
        }
      } catch (_: Throwable) {}
    }
    return renderer
  }

  // 应用数据目录大小(MB)：files+cache 递归累加，最多访问约 20000 个条目；
  // 出现异常时返回已累计的大小。
  private fun dirSizeMb(): Double {
    var bytes = 0L
    var count = 0
    fun walk(f: File?) {
      // The count is shared by both walks and checked before incrementing, so at most 20001
      // entries are visited in total, directories included. The cache directory only gets whatever
      // budget filesDir leaves.
      if (f == null || count > 20000) return
      count++
      if (f.isFile) { bytes += f.length(); return }
      // Unreadable or non-directory entries give null and are skipped. Recursion depth follows the
      // directory nesting.
      val files = try { f.listFiles() } catch (_: Throwable) { null }
      files?.forEach { walk(it) }
    }
    try {
      walk(ctx.filesDir)
      walk(ctx.cacheDir)
    } catch (_: Throwable) {}
    return bytes / 1048576.0
  }

  private fun isEmulator(): Boolean {
    val fp = Build.FINGERPRINT.lowercase()
    val md = Build.MODEL.lowercase()
    val pd = Build.PRODUCT.lowercase()
    // Matching is case-insensitive, and any single hit among fingerprint, model or product marks
    // the device as an emulator.
    return fp.startsWith("generic") || fp.contains("emulator")
      || md.contains("sdk") || md.contains("emulator") || md.contains("android sdk built for")
      || pd.contains("sdk") || pd.contains("emulator") || pd.contains("simulator")
  }
}
