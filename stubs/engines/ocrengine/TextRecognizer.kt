// Stand-in for the phone's on-device OCR engine, which no registry here serves: it hands the image
// to Debian's tesseract (tesseract-ocr, tesseract-ocr-chi-sim) and reads its TSV output.
// See README, "Stand-ins".
package ocrengine

import java.io.File
import java.util.concurrent.TimeUnit

/** One recognized line of text and its box in image pixels. */
data class TextLine(val text: String, val left: Int, val top: Int, val width: Int, val height: Int)

object TextRecognizer {
  /** The lines found in [image], in reading order; none for an image without text. */
  fun recognize(image: File): List<TextLine> {
    val p = ProcessBuilder("tesseract", image.path, "stdout", "-l", "chi_sim+eng", "tsv").start()
    val tsv = p.inputStream.bufferedReader().readText()
    val err = p.errorStream.bufferedReader().readText()
    if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0) throw IllegalStateException("tesseract failed: $err")
    // Columns: level page block par line word left top width height conf text. Level 4 is a line,
    // level 5 a word of the line before it.
    val lines = mutableListOf<Pair<List<Int>, MutableList<String>>>()
    for (row in tsv.lineSequence().drop(1).map { it.split('\t') }.filter { it.size >= 12 }) {
      when (row[0]) {
        "4" -> lines += row.subList(6, 10).map { it.toInt() } to mutableListOf()
        "5" -> row[11].trim().takeIf { it.isNotEmpty() }?.let { lines.lastOrNull()?.second?.add(it) }
      }
    }
    return lines.filter { it.second.isNotEmpty() }
      .map { (b, words) -> TextLine(words.reduce(::join), b[0], b[1], b[2], b[3]) }
  }

  /** Tesseract splits Chinese text into words of its own; the image has no space between two Han characters. */
  private fun join(a: String, w: String) = if (han(a.codePointBefore(a.length)) && han(w.codePointAt(0))) a + w else "$a $w"

  private fun han(c: Int) = Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN
}
