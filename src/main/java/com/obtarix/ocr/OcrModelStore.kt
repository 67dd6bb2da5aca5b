/*
 * Keeps the OCR model set under an "ocr" folder in app storage, with one subfolder per version and
 * an installed.json record. put writes the record. get reads it through readMeta and returns an
 * Entry only when the record and the files on disk agree. clear empties the folder.
 */
package com.obtarix.ocr

import android.content.Context
import org.json.JSONObject
import java.io.File

internal object OcrModelStore {
    const val DIR = "ocr"
    const val DET = "ch_PP-OCRv4_det_infer.onnx"
    const val REC = "ch_PP-OCRv4_rec_infer.onnx"
    const val CLS = "ch_ppocr_mobile_v2.0_cls_infer.onnx"
    const val DICT = "ppocr_keys_v1.txt"
    val FILE_NAMES = listOf(DET, REC, CLS, DICT)
    const val META_FILE = "installed.json"

    fun root(ctx: Context): File = File(ctx.filesDir, DIR).apply { mkdirs() }
    fun versionDir(ctx: Context, version: String): File = File(root(ctx), version)
    fun zipOf(ctx: Context, version: String): File = File(root(ctx), "ocr-$version.zip")

    /**
     * For example "v4.1_b" passes, while an empty string, a string over 40 characters or one
     * holding '/' fails.
     */
    fun isValidVersion(version: String): Boolean =
        Regex("^[A-Za-z0-9._-]{1,40}$").matches(version)

    /**
     * The direct child is tried first and then the whole tree is walked, so files inside a nested
     * folder are still found; a failure during the walk gives null.
     */
    fun find(dir: File, name: String): File? {
        val direct = File(dir, name)
        if (direct.isFile) return direct
        return try {
            dir.walkTopDown().firstOrNull { it.isFile && it.name == name }
        } catch (e: Exception) {
            null
        }
    }

    data class Entry(val version: String, val size: Long, val dir: File)

    fun get(ctx: Context): Entry? {
        val meta = readMeta(ctx) ?: return null
        val version = meta.optString("version")
        val size = meta.optLong("size", 0L)
        if (!isValidVersion(version) || size <= 0L) return null
        val dir = versionDir(ctx, version)
        if (!dir.isDirectory) return null
        /**
         * All four names must resolve to non-empty files; one missing or empty file makes get
         * return null.
         */
        if (!FILE_NAMES.all { find(dir, it)?.let { f -> f.length() > 0L } == true }) return null
        return Entry(version, size, dir)
    }

    fun put(ctx: Context, version: String, size: Long, sha256: String) {
        try {
            val json = JSONObject()
                .put("version", version)
                .put("size", size)
                .put("sha256", sha256)
                .put("installed_at", System.currentTimeMillis())
            // The record is written to a temp file and renamed over the old one; if the rename
            // fails, the temp is copied and then deleted.
            val tmp = File(root(ctx), "$META_FILE.tmp")
            tmp.writeText(json.toString())
            val dst = File(root(ctx), META_FILE)
            dst.delete()
            if (!tmp.renameTo(dst)) {
                tmp.copyTo(dst, overwrite = true)
                tmp.delete()
            }
        } catch (e: Exception) {
            throw IllegalStateException("记录识字模型失败", e)
        }
    }

    fun readMeta(ctx: Context): JSONObject? = try {
        val f = File(root(ctx), META_FILE)
        // A missing record and an unparsable record both give null, which get treats as nothing
        // installed.
        if (!f.isFile) null else JSONObject(f.readText())
    } catch (e: Exception) { null }

    fun clear(ctx: Context): Boolean {
        val root = root(ctx)
        // Reports whether anything existed before deletion; deletion errors are ignored, so true
        // does not prove everything was removed.
        val existed = try {
            root.listFiles()?.isNotEmpty() == true
        } catch (e: Exception) {
            false
        }
        try {
            root.listFiles()?.forEach { it.deleteRecursively() }
        } catch (e: Exception) {
        }
        return existed
    }
}
