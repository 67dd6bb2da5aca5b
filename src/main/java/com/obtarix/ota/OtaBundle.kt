/*
 * Stores a downloaded JS bundle and a small ota.json version record under "ota" in app storage,
 * and pulls manifest fields out of raw JSON text with regexes. install writes the bundle first and
 * the record second. installedVersion reads the record back. pathOrNull returns the bundle path
 * only when both exist and the version passes the check against BUILTIN_BUNDLE_VERSION.
 */
package com.obtarix.ota

import android.content.Context
import java.io.File
import java.security.MessageDigest

internal object OtaBundle {
    private const val DIR = "ota"
    const val BUNDLE = "index.android.bundle"
    private const val META = "ota.json"

    fun bundleFile(ctx: Context) = File(File(ctx.filesDir, DIR), BUNDLE)
    private fun metaFile(ctx: Context) = File(File(ctx.filesDir, DIR), META)

    const val BUILTIN_BUNDLE_VERSION = "20261114-vL"

    // The downloaded bundle is used only when its version sorts after the built-in one
    fun pathOrNull(ctx: Context): String? {
        val f = bundleFile(ctx)
        if (!f.isFile || f.length() <= 0) return null
        val installed = installedVersion(ctx) ?: return null
        // This is plain String ordering, so a version beginning with '3' sorts after the built-in
        // one and one beginning with '1' does not, whatever its length.
        if (installed > BUILTIN_BUNDLE_VERSION) return f.absolutePath
        return null
    }

    fun installedVersion(ctx: Context): String? = try {
        metaFile(ctx).takeIf { it.isFile }?.readText()?.let { versionOf(it) }
    } catch (t: Throwable) { null }

    fun install(ctx: Context, bytes: ByteArray, version: String): Boolean {
        val dir = File(ctx.filesDir, DIR)
        if (!dir.isDirectory && !dir.mkdirs()) return false
        val tmp = File(dir, "$BUNDLE.new")
        return try {
            tmp.writeBytes(bytes)
            val dst = bundleFile(ctx)
            if (!tmp.renameTo(dst)) { tmp.copyTo(dst, overwrite = true); tmp.delete() }
            // The record is written only after the bundle is in place; any failure makes install
            // return false.
            metaFile(ctx).writeText("""{"version":"$version"}""")
            true
        } catch (t: Throwable) { false }
    }

    /**
     * Each extractor takes the first match in the text and returns null or its default when there
     * is none.
     */
    fun versionOf(json: String): String? =
        Regex("\"version\"\\s*:\\s*\"([^\"]+)\"").find(json)?.groupValues?.get(1)

    fun sha256Of(json: String): String? =
        Regex("\"sha256\"\\s*:\\s*\"([0-9a-fA-F]{64})\"").find(json)?.groupValues?.get(1)

    fun pathOf(json: String): String? =
        Regex("\"path\"\\s*:\\s*\"([^\"]+)\"").find(json)?.groupValues?.get(1)

    fun rolloutOf(json: String): Int =
        Regex("\"rollout\"\\s*:\\s*(\\d{1,3})").find(json)?.groupValues?.get(1)
            ?.toIntOrNull()?.coerceIn(0, 100) ?: 100

    fun minAppVersionOf(json: String): Int =
        Regex("\"minAppVersion\"\\s*:\\s*(\\d{1,9})").find(json)?.groupValues?.get(1)
            ?.toIntOrNull() ?: 0

    fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
