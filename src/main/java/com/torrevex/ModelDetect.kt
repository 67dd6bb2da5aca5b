package com.torrevex

import android.content.Context
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import java.io.File

/** A model folder's kind ("tts", "stt", "enhancement", "alignment"), type and files by role. */
internal class Detected(val kind: String, val modelType: String, val files: Map<String, String>)

/**
 * Decides a model's type from the names of the files in its folder. Each rule takes the names, a
 * hint (the folder's name) and gives the files by role, or null when the folder is not such a model.
 */
internal object ModelDetect {
  private fun given(t: String?) = t?.trim()?.takeIf { it.isNotEmpty() && it != "auto" }

  /** The model file among [names]: an *.int8.onnx where [preferInt8] and present, else a plain one. */
  private fun pick(names: List<String>, preferInt8: Boolean?): String? {
    val (int8, plain) = names.partition { it.contains(".int8.") }
    return if (preferInt8 == true) int8.firstOrNull() ?: plain.firstOrNull() else plain.firstOrNull() ?: int8.firstOrNull()
  }

  private fun onnx(names: List<String>) = names.filter { it.endsWith(".onnx") }.sorted()
  private fun tokens(names: List<String>) = names.firstOrNull { it == "tokens.txt" } ?: names.firstOrNull { it.endsWith("tokens.txt") }

  fun stt(names: List<String>, hint: String, preferInt8: Boolean?, modelType: String?): Detected? {
    val models = onnx(names)
    val tok = tokens(names) ?: return null
    fun role(r: String) = pick(models.filter { it.contains(r) }, preferInt8)
    val (enc, dec, join) = listOf("encoder", "decoder", "joiner").map { role(it) }
    val all = (hint + " " + names.joinToString(" ")).lowercase()
    val single = pick(models.filter { !it.contains("encoder") && !it.contains("decoder") && !it.contains("joiner") }, preferInt8)
    val type = given(modelType) ?: when {
      enc != null && dec != null && join != null -> "transducer"
      enc != null && dec != null && "whisper" in all -> "whisper"
      single == null -> null
      "paraformer" in all -> "paraformer"
      "sense" in all && "voice" in all -> "sense_voice"
      "nemo" in all -> "nemo_ctc"
      "zipformer" in all && "ctc" in all -> "zipformer_ctc"
      else -> null
    } ?: return null
    val files = when (type) {
      "transducer" -> mapOf("encoder" to enc, "decoder" to dec, "joiner" to join)
      "whisper" -> mapOf("encoder" to enc, "decoder" to dec)
      else -> mapOf("model" to single)
    }
    if (files.values.any { it == null }) return null
    @Suppress("UNCHECKED_CAST")
    return Detected("stt", type, (files + ("tokens" to tok)) as Map<String, String>)
  }

  fun tts(names: List<String>, hint: String, modelType: String?): Detected? {
    val (vocoders, models) = onnx(names).partition { "vocos" in it || "hifigan" in it }
    val model = pick(models, null) ?: return null
    val type = given(modelType) ?: when {
      "voices.bin" in names -> if ("kitten" in (hint + " " + model).lowercase()) "kitten" else "kokoro"
      vocoders.isNotEmpty() -> "matcha"
      tokens(names) != null -> "vits"
      else -> null
    } ?: return null
    val files = mutableMapOf("model" to model)
    tokens(names)?.let { files["tokens"] = it }
    vocoders.firstOrNull()?.let { files["vocoder"] = it }
    for ((role, name) in listOf("voices" to "voices.bin", "dataDir" to "espeak-ng-data", "lexicon" to "lexicon.txt")) {
      if (name in names) files[role] = name
    }
    return Detected("tts", type, files)
  }

  /** A speech enhancement model: [modelPath] when given, else the folder's .onnx file. */
  fun enhancement(dir: File, modelPath: String?): Detected? {
    val file = modelPath?.let { File(it) }?.takeIf { it.isFile } ?: onnx(names(dir)).firstOrNull()?.let { File(dir, it) } ?: return null
    return Detected("enhancement", if ("gtcrn" in file.name.lowercase()) "gtcrn" else "denoiser", mapOf("model" to file.absolutePath))
  }

  /** A CTC model for alignment: [modelPath] or the folder's .onnx file, with its tokens. */
  fun alignment(dir: File, modelPath: String?): Detected? {
    val names = names(dir)
    val model = modelPath?.let { File(it) }?.takeIf { it.isFile } ?: pick(onnx(names), null)?.let { File(dir, it) } ?: return null
    val tok = tokens(names) ?: return null
    return Detected("alignment", "ctc", mapOf("model" to model.absolutePath, "tokens" to File(dir, tok).absolutePath))
  }

  fun names(dir: File): List<String> = dir.list()?.toList() ?: emptyList()

  /** A folder's kind: speech to text first, then text to speech. */
  fun any(names: List<String>, hint: String): Detected? = stt(names, hint, null, null) ?: tts(names, hint, null)

  /** Files by role, each made absolute within [dir]. */
  fun inDir(d: Detected?, dir: File) = d?.let { Detected(it.kind, it.modelType, it.files.mapValues { (_, f) -> File(dir, f).absolutePath }) }

  /** `{detected, kind, modelType, files}`; kind and modelType are null when nothing was detected. */
  fun result(d: Detected?): WritableMap = Arguments.createMap().apply {
    putBoolean("detected", d != null)
    putString("kind", d?.kind)
    putString("modelType", d?.modelType)
    putMap("files", Arguments.createMap().also { m -> d?.files?.forEach { (k, v) -> m.putString(k, v) } })
  }

  /** Copies the asset folder [path] into files/models once; returns the copy. */
  fun copyAssetDir(ctx: Context, path: String): File {
    val out = File(ctx.filesDir, "models/$path")
    if (ModelDetect.names(out).isNotEmpty()) return out
    val tmp = File(out.path + ".tmp").apply { deleteRecursively() }
    fun copy(asset: String, to: File) {
      val kids = ctx.assets.list(asset) ?: emptyArray()
      if (kids.isEmpty()) {
        to.parentFile?.mkdirs()
        ctx.assets.open(asset).use { i -> to.outputStream().use { i.copyTo(it) } }
      } else kids.forEach { copy("$asset/$it", File(to, it)) }
    }
    copy(path, tmp)
    out.parentFile?.mkdirs()
    if (!tmp.renameTo(out)) throw IllegalStateException("放不下模型目录 $out")
    return out
  }
}
