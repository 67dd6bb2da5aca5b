/*
 * Copies an image file that is already on disk into the shared MediaStore Pictures collection and
 * returns the new entry's content URI through the "SaveImage" bridge module. saveImage checks the
 * API level and the source file. insertIntoMediaStore then creates a pending row, streams the
 * bytes in and clears the pending flag. Any exception in that step deletes the row and propagates
 * back to saveImage, which turns it into an E_SAVE_FAILED rejection. Each entry's display name is
 * built from the current millisecond time.
 */
package com.obtarix.saveimage

import android.content.ContentValues
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.File
import java.io.FileInputStream

/**
 * 把一张已落盘的图复制进系统相册。
 *
 *   saveImage(path: string) → Promise<string>   成功返回相册里的 content uri
 */
class SaveImageModule(private val ctx: ReactApplicationContext) : ReactContextBaseJavaModule(ctx) {
  override fun getName() = "SaveImage"

  private companion object {
    const val E_UNSUPPORTED = "E_SAVE_UNSUPPORTED"
    const val E_NO_FILE = "E_SAVE_NO_FILE"
    const val E_SAVE = "E_SAVE_FAILED"
  }

  @ReactMethod fun saveImage(path: String, p: Promise) {
    try {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        // RELATIVE_PATH / IS_PENDING 需要 API 29+
        p.reject(E_UNSUPPORTED, "这个系统版本还存不了相册")
        return
      }
      val src = File(if (path.startsWith("file://")) path.substring(7) else path)
      // Directories, missing files and zero-byte files are all rejected with E_SAVE_NO_FILE before
      // any MediaStore row exists.
      if (!src.isFile || src.length() == 0L) {
        p.reject(E_NO_FILE, "图片文件不存在")
        return
      }
      val saved = insertIntoMediaStore(src)
      p.resolve(saved.toString())
    } catch (t: Exception) {
      p.reject(E_SAVE, t.message ?: "存相册失败")
    }
  }

  // 写进顶层 Pictures；先标 IS_PENDING，复制完再放出来。
  private fun insertIntoMediaStore(src: File): Uri {
    val displayName = "yibenzhang_${System.currentTimeMillis()}.png"
    val values = ContentValues().apply {
      put(MediaStore.Images.Media.DISPLAY_NAME, displayName)
      put(MediaStore.Images.Media.MIME_TYPE, "image/png")
      put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
      put(MediaStore.Images.Media.IS_PENDING, 1)
    }
    val resolver = ctx.contentResolver
    val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
      ?: throw IllegalStateException("相册写入失败")
    try {
      resolver.openOutputStream(uri)?.use { out ->
        FileInputStream(src).use { it.copyTo(out) }
      } ?: throw IllegalStateException("相册打开失败")
      // The ContentValues object is reused, so it is cleared first; the update then changes only
      // IS_PENDING, and setting it to 0 makes the image visible to other apps.
      values.clear()
      values.put(MediaStore.Images.Media.IS_PENDING, 0)
      resolver.update(uri, values, null, null)
      return uri
    } catch (t: Exception) {
      // 半写入的条目留在相册里毫无意义，收拾掉
      resolver.delete(uri, null, null)
      throw t
    }
  }
}
