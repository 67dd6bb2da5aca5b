/*
 * Exercises BillPicker.pickBill against a Robolectric activity. Each pick starts the document
 * picker and answers it with a file written to the cache directory. The test then checks the
 * returned text, name and byte count, or the error code for cancelled, empty, oversized and
 * overlapping picks.
 */
package com.obtarix.bill

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.obtarix.call
import com.obtarix.host.Answer
import com.obtarix.host.Phone
import com.obtarix.json
import com.obtarix.send
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BillPickerModuleTest {
  private val activity = shadowOf(Phone.boot().get())

  private fun pick(name: String?, bytes: ByteArray?, resultCode: Int = Activity.RESULT_OK): Answer =
    send("BillPicker.pickBill").also { answer ->
      val started = activity.nextStartedActivityForResult
      assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.action)
      // A null name sends a result with no data intent, as a cancelled picker does.
      val data = name?.let { Intent().setData(Uri.fromFile(File(Phone.app.cacheDir, it).apply { writeBytes(bytes!!) })) }
      activity.receiveResult(started.intent, resultCode, data)
      answer.await(5_000)
    }

  @Test
  fun decodesUtf8AndGb18030Csv() {
    val utf8 = pick("wx.csv", byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte()) + "时间,金额\n".toByteArray()).json
    assertEquals("时间,金额\n", utf8.getString("text"))
    assertEquals("wx.csv", utf8.getString("name"))
    // 17 is the raw file size: 3 BOM bytes plus 14 UTF-8 bytes, even though the BOM is gone from
    // text.
    assertEquals(17, utf8.getInt("bytes"))
    assertEquals("交易时间,收支\n", pick("ali.csv", "交易时间,收支\n".toByteArray(charset("GB18030"))).json.getString("text"))
  }

  @Test
  fun turnsXlsxIntoAlignedCsv() {
    val zip = ByteArrayOutputStream().also { out ->
      ZipOutputStream(out).use { z ->
        fun put(name: String, xml: String) { z.putNextEntry(ZipEntry(name)); z.write(xml.toByteArray()); z.closeEntry() }
        put("xl/sharedStrings.xml", "<sst><si><t>餐饮</t></si><si><t>a,b</t></si></sst>")
        put("xl/worksheets/sheet1.xml", "<worksheet><sheetData>" +
          "<row><c r=\"A1\" t=\"s\"><v>0</v></c><c r=\"C1\" t=\"inlineStr\"><is><t>备注</t></is></c></row>" +
          "<row><c r=\"A2\" t=\"s\"><v>1</v></c><c r=\"B2\"><v>12.5</v></c></row></sheetData></worksheet>")
      }
    }.toByteArray()
    // Shared-string indices resolve through sharedStrings.xml, and the missing B1 cell becomes an
    // empty field. A value containing a comma is quoted. The shorter second row is not padded out
    // to three columns.
    assertEquals("餐饮,,备注\n\"a,b\",12.5\n", pick("bill.xlsx", zip).json.getString("text"))
  }

  @Test
  fun cancelEmptyOversizeAndBusyReject() {
    assertEquals("E_BILL_CANCELED", pick(null, null, Activity.RESULT_CANCELED).code)
    assertEquals("E_BILL_FAILED", pick("empty.csv", ByteArray(0)).code)
    // A file one byte over 8 MiB is rejected.
    assertEquals("E_BILL_FAILED", pick("big.csv", ByteArray(8 * 1024 * 1024 + 1) { 'a'.code.toByte() }).code)
    // This pick is left open, so the next call finds one already pending.
    send("BillPicker.pickBill")
    assertEquals("E_BILL_BUSY", call("BillPicker.pickBill").code)
  }
}
