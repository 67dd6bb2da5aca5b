/*
 * Checks a remote version.json on a daemon background thread. When the version differs from the
 * installed one, minAppVersion is zero or at most 42, the device falls inside the rollout and a
 * sha256 is present, it downloads the bundle. It passes the bundle to OtaBundle.install only if
 * the digests match. Every failure ends the thread quietly.
 */
package com.obtarix.ota

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL

internal object OtaFetcher {
    // 可用系统属性 obtarix.ota.base 改指向（测试与本机运行）
    private val BASE get() = System.getProperty("obtarix.ota.base") ?: "https://ota-host.example/formoney/ota"

    fun checkAndFetchAsync(ctx: Context) {
        Thread{
            try {
                val versionJson = String(httpGet("$BASE/version.json") ?: return@Thread, Charsets.UTF_8)
                val version = OtaBundle.versionOf(versionJson) ?: return@Thread
                if (version == OtaBundle.installedVersion(ctx)) return@Thread
                val minApp = OtaBundle.minAppVersionOf(versionJson)
                if (minApp > 0 && 42 < minApp) return@Thread
                if (!DeviceBucket.inRollout(ctx, OtaBundle.rolloutOf(versionJson))) return@Thread

                val bundleSha256 = OtaBundle.sha256Of(versionJson) ?: return@Thread
                // The bundle path is resolved against BASE and falls back to the bundle file name.
                val bundlePath = OtaBundle.pathOf(versionJson) ?: OtaBundle.BUNDLE
                val bundleBytes = httpGet("$BASE/$bundlePath") ?: return@Thread
                if (bundleSha256.equals(OtaBundle.sha256(bundleBytes), ignoreCase = true))
                    OtaBundle.install(ctx, bundleBytes, version)
            } catch (t: Throwable) {
            }
        }.apply { isDaemon = true }.start()
    }
    private fun httpGet(url: String): ByteArray? =
        try {
            (URL(url).openConnection() as HttpURLConnection).run {
                connectTimeout = 5000
                readTimeout = 30000
                inputStream.use { it.readBytes() }
            }
        } catch (t: Throwable) {
            // Any exception turns into null, including the IOException that HttpURLConnection
            // raises for error status codes.
            null
        }
}
