/*
 * Checks the RNOcr module end to end. The test draws a three-line receipt into a 640×330 PNG in
 * the app cache and asks RNOcr.ocr to read it through the bridge. It expects one entry per drawn
 * line, in top-to-bottom order, each with its text and a left/top/width/height box.
 */
package com.fenbelix

import com.facebook.react.bridge.ReadableArray
import com.obtarix.call
import com.obtarix.host.Phone
import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OcrModuleTest {
  @Test
  fun readsTheLinesOfAReceiptInOrderWithTheirBoxes() {
    Phone.boot()
    val png = File(Phone.app.cacheDir, "receipt.png")
    val img = BufferedImage(640, 330, BufferedImage.TYPE_INT_RGB)
    img.createGraphics().apply {
      color = Color.WHITE; fillRect(0, 0, 640, 330)
      color = Color.BLACK; font = Font("WenQuanYi Micro Hei", Font.PLAIN, 40)
      drawString("超市小票", 40, 90)
      font = Font(Font.SANS_SERIF, Font.PLAIN, 40)
      drawString("TOTAL 128.50", 40, 180); drawString("CASH 200.00", 40, 270)
    }
    ImageIO.write(img, "png", png)

    val answer = call("RNOcr.ocr", "file://" + png.path)
    val lines = (answer.value as? ReadableArray ?: error(answer.toString())).toArrayList().map { it as Map<*, *> }
    assertEquals(listOf("超市小票", "TOTAL 128.50", "CASH 200.00"), lines.map { it["text"] })
    for (l in lines) {
      val (x, y, w, h) = listOf("left", "top", "width", "height").map { (l[it] as Number).toInt() }
      // Each box must have a positive size and lie wholly inside the 640×330 canvas the text was
      // drawn on.
      assertTrue(x >= 0 && y >= 0 && w > 0 && h > 0 && x + w <= 640 && y + h <= 330)
    }
    assertTrue((lines[0]["top"] as Number).toInt() < (lines[1]["top"] as Number).toInt())
    assertEquals("E_OCR_NO_FILE", call("RNOcr.ocr", png.path + ".gone").code)
  }
}
