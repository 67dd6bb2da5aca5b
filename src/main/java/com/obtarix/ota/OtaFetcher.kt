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
                val vbytes = run{ val body = httpGet("$BASE/version.json") ?: return@Thread
                    String(body,Charsets.UTF_8)}
                val version = OtaBundle.versionOf(vbytes) ?: return@Thread
                if (version == OtaBundle.installedVersion(ctx)) return@Thread
                val minApp = OtaBundle.minAppVersionOf(vbytes)
                if (minApp > 0 && 42 < minApp) return@Thread
                if (!DeviceBucket.inRollout(ctx, OtaBundle.rolloutOf(vbytes))) return@Thread

                val bhash = OtaBundle.sha256Of(vbytes) ?: return@Thread
                val bpath = OtaBundle.pathOf(vbytes) ?: "index.android.bundle"
                val bbytes = httpGet("$BASE/$bpath") ?: return@Thread
                if (bhash.equals(OtaBundle.sha256(bbytes), ignoreCase = true))
                    OtaBundle.install(ctx, bbytes, version)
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
            null
        }
}
