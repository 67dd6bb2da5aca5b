/*
 * Keeps a record of which model file is installed for each kind, stored as one JSON object keyed
 * by kind in the metadata file under the models directory. Reads go through readAll, which falls
 * back to the legacy file for intent, and entryOf, which accepts an entry only if its file exists
 * with the recorded length. put and remove rewrite the whole map through writeAll. remove and
 * prune find a kind's files only by the "<kind>-" name prefix.
 */
package com.obtarix.model

import android.content.Context
import org.json.JSONException
import org.json.JSONObject
import java.io.File

/**
 * 本地模型仓库：每个“种类（kind）”同一时刻只挂一个模型。管理的种类有三个：
 *   "intent"、"persona"、"intent2b"
 *
 * 存 <filesDir>/models/。元数据 installed.json（按 kind 记录版本/文件/大小/sha）。
 * 兼容老版：元数据单文件 current.json；若 intent 在 installed.json
 * 里还没记录，回退读 current.json。
 */
object ModelStore {
    const val KIND_INTENT = "intent"
    const val KIND_INTENT2B = "intent2b"
    const val KIND_PERSONA = "persona"

    const val DIR = "models"
    private const val META = "installed.json"
    private const val LEGACY_META = "current.json"   // 老版本的 intent 元数据

    /**
     * all() iterates in this order. readAll keeps keys outside this list, and writeAll writes them
     * back.
     */
    val KINDS = listOf(KIND_INTENT, KIND_PERSONA, KIND_INTENT2B)
    fun isValidKind(kind: String) = kind in KINDS

    data class Entry(val kind: String, val version: String, val file: File, val size: Long, val sha256: String)

    fun dir(ctx: Context): File = File(ctx.filesDir, DIR).apply { mkdirs() }

    @Synchronized
    private fun readAll(ctx: Context): MutableMap<String, JSONObject> {
        val out = mutableMapOf<String, JSONObject>()
        // Any read or parse error is swallowed, so corrupt metadata reads as an empty map apart
        // from the legacy fallback.
        runCatching {
            val meta = File(dir(ctx), META)
            if (meta.isFile) {
                val o = JSONObject(meta.readText())
                o.keys().forEach { k -> o.optJSONObject(k)?.let { out[k] = it } }
            }
        }
        // 向后兼容：老版只记了 intent → current.json
        if (KIND_INTENT !in out) legacyEntry(ctx)?.let { out[KIND_INTENT] = it }
        return out
    }

    private fun legacyEntry(ctx: Context): JSONObject? = runCatching {
        val f = File(dir(ctx), LEGACY_META)
        if (!f.isFile) return@runCatching null
        val o = JSONObject(f.readText())
        val file = o.optString("file"); val size = o.optLong("size", 0L)
        // The accepted legacy entry is copied into the same field layout as installed.json
        // entries, so entryOf reads both alike.
        if (file.isEmpty() || size <= 0L) null
        else JSONObject().put("version", o.optString("version")).put("file", file).put("size", size)
            .put("sha256", o.optString("sha256")).put("installed_at", o.optLong("installed_at", 0L))
    }.getOrNull()

    fun get(ctx: Context, kind: String): Entry? {
        val e = readAll(ctx)[kind] ?: return null
        return entryOf(ctx, kind, e)
    }

    private fun entryOf(ctx: Context, kind: String, o: JSONObject): Entry? = runCatching {
        val file = o.optString("file"); val size = o.optLong("size", 0L); val version = o.optString("version")
        if (file.isEmpty() || size <= 0L) return@runCatching null
        val f = File(dir(ctx), file)
        // A recorded size of 1000 with a 900-byte file yields null. sha256 is returned but not
        // checked here.
        if (!f.isFile || f.length() != size) null
        else Entry(kind, version, f, size, o.optString("sha256"))
    }.getOrNull()

    fun all(ctx: Context): Map<String, Entry> {
        val out = mutableMapOf<String, Entry>()
        val meta = readAll(ctx)
        for (kind in KINDS) {
            val o = meta[kind] ?: continue
            entryOf(ctx, kind, o)?.let { out[kind] = it }
        }
        return out
    }

    /**
     * put and remove hold the ModelStore lock across read-modify-write, and readAll re-enters that
     * same lock.
     */
    @Synchronized
    @Throws(JSONException::class)
    fun put(ctx: Context, kind: String, version: String, file: File, size: Long, sha256: String) {
        // Because readAll may supply intent from the legacy file, any put also writes that intent
        // entry into installed.json.
        val all = readAll(ctx)
        // Only the file name is stored, and entryOf resolves it inside the models directory.
        all[kind] = JSONObject()
            .put("version", version).put("file", file.name).put("size", size)
            .put("sha256", sha256).put("installed_at", System.currentTimeMillis())
        writeAll(ctx, all)
    }

    /** 删除某类模型：清掉那行元数据 + 删掉 models 下属于该类的文件。返回是否删了元数据行。 */
    @Synchronized
    fun remove(ctx: Context, kind: String): Boolean {
        val all = readAll(ctx)
        val hadMeta = all.remove(kind) != null
        writeAll(ctx, all)
        // The hyphen keeps kinds apart: removing "intent" deletes "intent-a.bin" but not
        // "intent2b-a.bin".
        dir(ctx).listFiles { f -> f.isFile && f.name.startsWith("$kind-") }?.forEach { it.delete() }
        return hadMeta
    }

    /** 每类只留 keepName 一份：删掉本类的其它文件。 */
    fun prune(ctx: Context, kind: String, keepName: String) {
        // This touches no metadata and does not take the lock.
        dir(ctx).listFiles { f -> f.isFile && f.name.startsWith("$kind-") && f.name != keepName }
            ?.forEach { it.delete() }
    }

    private fun writeAll(ctx: Context, all: Map<String, JSONObject>) {
        // Write errors reach the caller, which rejects its call.
        run {
            val o = JSONObject(); all.forEach { (k, v) -> o.put(k, v) }
            val d = dir(ctx)
            val tmp = File(d, "$META.tmp"); tmp.writeText(o.toString())
            val meta = File(d, META); meta.delete()
            // If the rename fails, the temp file is copied over the metadata file and then
            // deleted.
            if (!tmp.renameTo(meta)) tmp.copyTo(meta, overwrite = true).also { tmp.delete() }
        }
    }
}
