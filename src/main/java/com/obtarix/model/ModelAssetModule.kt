package com.obtarix.model

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.File

/**
 * 随包意图模型：没装 OTA 意图模型时，把 APK 里的 assets/models/intent.gguf 拷到 models 目录
 * （只拷一次）交给 JS；装了 OTA 版就交 OTA 版。
 *
 *   path() → { source: "ota" | "asset", version, path }
 */
class ModelAssetModule(private val ctx: ReactApplicationContext) : ReactContextBaseJavaModule(ctx) {

  override fun getName(): String = "ModelAsset"

  @ReactMethod
  fun path(promise: Promise) {
    try {
      val m = Arguments.createMap()
      val ota = ModelStore.get(ctx, ModelStore.KIND_INTENT)
      if (ota != null) {
        m.putString("source", "ota")
        m.putString("version", ota.version)
        m.putString("path", ota.file.absolutePath)
      } else {
        m.putString("source", "asset")
        m.putString("version", "")
        m.putString("path", bundled().absolutePath)
      }
      promise.resolve(m)
    } catch (e: Exception) {
      promise.reject(E_ASSET, e.message ?: "随包模型取不出来")
    }
  }

  /**
   * The copy's name does not start with "intent-", so ModelStore.prune and remove leave it alone.
   */
  private fun bundled(): File {
    val out = File(ModelStore.dir(ctx), BUNDLED_NAME)
    if (out.isFile && out.length() > 0L) return out
    val tmp = File(out.path + ".tmp")
    ctx.assets.open(ASSET).use { input -> tmp.outputStream().use { input.copyTo(it) } }
    if (!tmp.renameTo(out)) tmp.copyTo(out, overwrite = true).also { tmp.delete() }
    return out
  }

  private companion object {
    const val ASSET = "models/intent.gguf"
    const val BUNDLED_NAME = "bundled_intent.gguf"
    const val E_ASSET = "E_MODEL_ASSET"
  }
}
