package com.fenbelix

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import java.io.File
import ocrengine.TextRecognizer

/**
 * 图片识字（RNOcr）。
 *
 *   ocr(imagePath) → Promise<Array<{ text, left, top, width, height }>>
 *
 * imagePath 可以是文件路径或 file:// uri。每项是一行字，按阅读顺序排列；框（left, top, width,
 * height）以图片像素计。没有字的图 resolve 空数组。
 * 错误码：E_OCR_NO_FILE（文件不存在或为空）/ E_OCR_FAILED（识别引擎出错）。
 */
class OcrModule(context: ReactApplicationContext) : NativeOcrSpec(context) {

  override fun ocr(imagePath: String, promise: Promise) {
    val image = File(if (imagePath.startsWith("file://")) imagePath.substring(7) else imagePath)
    if (!image.isFile || image.length() == 0L) {
      promise.reject(E_NO_FILE, "图片文件不存在")
      return
    }
    // 识别耗时，放后台线程，不占桥线程。
    Thread {
      try {
        val out = Arguments.createArray()
        for (line in TextRecognizer.recognize(image)) {
          out.pushMap(Arguments.createMap().apply {
            putString("text", line.text)
            putInt("left", line.left)
            putInt("top", line.top)
            putInt("width", line.width)
            putInt("height", line.height)
          })
        }
        promise.resolve(out)
      } catch (e: Exception) {
        promise.reject(E_FAILED, e.message ?: "识字失败")
      }
    }.start()
  }

  private companion object {
    const val E_NO_FILE = "E_OCR_NO_FILE"
    const val E_FAILED = "E_OCR_FAILED"
  }
}
