/*
 * Converts the bytes of an .xlsx workbook into CSV text. convert reads the ZIP and keeps only the
 * shared-string pool and the worksheet XML entries. It parses the pool into a list and streams the
 * alphabetically first worksheet into comma-joined rows, looking up cells of type "s" in that
 * list. A broken ZIP gives null. An XML error ends parsing quietly and keeps whatever rows or
 * strings were already read.
 */
package com.obtarix.bill

import android.util.Xml
import java.util.zip.ZipInputStream
import org.xmlpull.v1.XmlPullParser

/**
 * 把 .xlsx 转成 CSV。
 * xlsx 是一个 ZIP：xl/sharedStrings.xml 存字符串池，xl/worksheets/sheetN.xml 存单元格。
 * 这里只取排序后的第一个工作表，单元格按 r="A1" 的列定位对齐。用 Android 自带 Xml 解析器。
 */
object XlsxToCsv {
  /**
   * A name ending in .xlsx, in any case, is enough on its own. Otherwise the first four bytes must
   * match the ZIP local-file-header signature, so any ZIP file longer than 4 bytes passes.
   */
  fun looksLikeXlsx(bytes: ByteArray, name: String): Boolean {
    if (name.lowercase().endsWith(".xlsx")) return true
    return bytes.size > 4 && bytes[0] == 0x50.toByte() && bytes[1] == 0x4B.toByte() && // PK
        bytes[2] == 0x03.toByte() && bytes[3] == 0x04.toByte()
  }

  fun convert(bytes: ByteArray): String? {
    val entries = readZip(bytes) ?: return null
    val shared = entries["xl/sharedStrings.xml"]?.let { parseSharedStrings(it) } ?: emptyList()
    // The sort is by string, so sheet10.xml comes before sheet2.xml. Relationship files end in
    // .rels and are not matched.
    val sheetName = entries.keys
        .filter { it.startsWith("xl/worksheets/") && it.endsWith(".xml") }
        .sorted().firstOrNull() ?: return null
    val sheet = entries[sheetName] ?: return null
    val csv = sheetToCsv(sheet, shared)
    // A sheet that produced no text is reported as null, the same as a failed conversion.
    return if (csv.isBlank()) null else csv
  }

  /**
   * Each kept entry is read to its end with readBytes, and later entries with the same name
   * overwrite earlier ones. Any exception in reading the ZIP discards everything and returns null.
   */
  private fun readZip(bytes: ByteArray): Map<String, ByteArray>? = try {
    val out = HashMap<String, ByteArray>()
    ZipInputStream(bytes.inputStream()).use { zis ->
      var e = zis.nextEntry
      while (e != null) {
        val n = e.name
        if (n == "xl/sharedStrings.xml" || (n.startsWith("xl/worksheets/") && n.endsWith(".xml"))) {
          out[n] = zis.readBytes()
        }
        zis.closeEntry()
        e = zis.nextEntry
      }
    }
    out
  } catch (e: Exception) { null }

  /**
   * The list position of each <si> is the index that "s" cells refer to. Rich text splits an item
   * into several <t> runs, and these are joined into one string.
   */
  private fun parseSharedStrings(xml: ByteArray): List<String> {
    val list = ArrayList<String>()
    try {
      val p = Xml.newPullParser()
      p.setInput(xml.inputStream(), "UTF-8")
      var inSi = false
      val cur = StringBuilder()
      var ev = p.eventType
      while (ev != XmlPullParser.END_DOCUMENT) {
        when (ev) {
          XmlPullParser.START_TAG -> when (p.name) {
            "si" -> { inSi = true; cur.setLength(0) }
            "t" -> if (inSi) cur.append(p.nextText())
          }
          // Each closing </si> adds one entry, even an empty one, so the indices stay in step with
          // the pool.
          XmlPullParser.END_TAG -> if (p.name == "si") { list.add(cur.toString()); inSi = false }
        }
        ev = p.next()
      }
    } catch (_: Exception) {}
    return list
  }

  /**
   * Parser state spans events: row collects values, while cellType, col and text describe the open
   * <c>. text is null outside a cell, so stray <t> text is ignored.
   */
  private fun sheetToCsv(xml: ByteArray, shared: List<String>): String {
    val sb = StringBuilder()
    try {
      val p = Xml.newPullParser()
      p.setInput(xml.inputStream(), "UTF-8")
      var row = ArrayList<String>()
      var cellType = ""
      var col = -1
      var collecting = false  // 在 <v>（数值/共享串下标）或 <t>（内联字符串）内时收集文本
      var text: StringBuilder? = null
      var ev = p.eventType
      while (ev != XmlPullParser.END_DOCUMENT) {
        when (ev) {
          XmlPullParser.START_TAG -> when (p.name) {
            "row" -> row = ArrayList()
            "c" -> {
              // A missing t attribute becomes "". Only "s" is resolved later; numbers, booleans
              // and inline strings keep their raw text.
              cellType = p.getAttributeValue(null, "t") ?: ""
              col = colOf(p.getAttributeValue(null, "r"))
              text = StringBuilder()
            }
            "v" -> collecting = true
            "t" -> if (text != null) collecting = true
          }
          // Text is only kept inside <v> or <t>, so whitespace between tags never reaches a value.
          XmlPullParser.TEXT -> if (collecting) text?.append(p.text)
          XmlPullParser.END_TAG -> when (p.name) {
            "v" -> collecting = false
            "t" -> collecting = false
            "c" -> {
              var v = text?.toString() ?: ""
              // For example, "3" becomes shared[3]. A value that is not a number, or an index out
              // of range, becomes "".
              if (cellType == "s") v = shared.getOrNull(v.trim().toIntOrNull() ?: -1) ?: ""
              // Pads skipped columns so values stay aligned: cells A1 and C1 give a,,c. A cell
              // whose column is already filled is not added; one without a column reference (-1)
              // follows the last.
              while (row.size < col) row.add("")
              if (col < 0 || col >= row.size) row.add(v)
              // This reset stops text that follows the cell from being appended anywhere.
              text = null; collecting = false
            }
            "row" -> {
              // Rows that are missing from the XML produce no line, so blank sheet rows are not
              // kept.
              sb.append(row.joinToString(",") { esc(it) }); sb.append('\n')
              row = ArrayList()
            }
          }
        }
        ev = p.next()
      }
    } catch (_: Exception) {}
    return sb.toString()
  }

  /** "A1"/"BC12" → 列下标（0 基）。 */
  private fun colOf(ref: String?): Int {
    // Return -1 when there is no column.
    if (ref.isNullOrEmpty()) return -1
    var n = 0; var seen = false
    for (ch in ref) {
      val c = ch.code
      when {
        // Letters are read as base 26 with A=1, in either case. For "BC12": B gives 2, then C
        // gives 2*26+3=55, the '1' stops the loop, and the result is 54.
        c in 65..90 -> { n = n * 26 + (c - 64); seen = true }
        c in 97..122 -> { n = n * 26 + (c - 96); seen = true }
        else -> return if (seen) n - 1 else -1
      }
    }
    // A ref made of letters only, such as "AA", ends here and gives 26.
    return if (seen) n - 1 else -1
  }

  /**
   * A value is quoted when it holds a comma, quote or line break, and inner quotes are doubled.
   * For example, a"b,c becomes "a""b,c".
   */
  private fun esc(s: String) =
      if (s.contains(',') || s.contains('"') || s.contains('\n') || s.contains('\r'))
        "\"" + s.replace("\"", "\"\"") + "\"" else s
}
