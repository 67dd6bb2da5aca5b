/*
 * Installs an OCR model zip from a local HTTPS server through OcrModel.install. zip builds an
 * archive in which each entry's content is its own name, so an unpacked file can be checked by
 * reading it. install publishes the bytes at /ocr/m.zip and sends a valid request with their real
 * SHA-256, size and version v4, which the extra pairs can replace. Tests cover install, status,
 * paths and remove, and each rejection code.
 */
package com.obtarix.ocr

import com.obtarix.LocalServer
import com.obtarix.call
import com.obtarix.host.Phone
import com.obtarix.json
import com.obtarix.obj
import com.obtarix.ota.OtaBundle
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OcrModelModuleTest {
  private val server = LocalServer(https = true)

  init { Phone.boot() }

  @After fun stop() = server.close()

  private fun zip(vararg names: String) = ByteArrayOutputStream().also { out ->
    ZipOutputStream(out).use { z -> names.forEach { z.putNextEntry(ZipEntry(it)); z.write(it.toByteArray()); z.closeEntry() } }
  }.toByteArray()

  private fun install(bytes: ByteArray, vararg over: Pair<String, Any?>) = server.let {
    it.files["/ocr/m.zip"] = bytes
    call("OcrModel.install", obj("url" to it.base + "/ocr/m.zip", "sha256" to OtaBundle.sha256(bytes),
      "size" to bytes.size, "version" to "v4", *over))
  }

  @Test
  fun installsUnpacksReportsAndRemoves() {
    // The expected files sit under ppocr/, so the module finds them inside a subfolder of the
    // archive.
    val r = install(zip(*OcrModelStore.FILE_NAMES.map { "ppocr/$it" }.toTypedArray())).json
    assertEquals("v4", call("OcrModel.status").json.getJSONObject("installed").getString("version"))
    val det = File(call("OcrModel.paths").json.getString("detectionModelPath"))
    // The detection path is the install dir plus ppocr/ plus the detection file name.
    assertEquals(File(r.getString("dir"), "ppocr/${OcrModelStore.DET}"), det)
    // The file's text is its entry name, as zip wrote it.
    assertEquals("ppocr/${OcrModelStore.DET}", det.readText())
    assertEquals(true, call("OcrModel.remove").value)
    assertTrue(call("OcrModel.status").json.isNull("installed"))
    assertNull(call("OcrModel.paths").value)
  }

  @Test
  fun escapingEntriesWrongDigestsAndHugeSizesReject() {
    // A complete set plus one entry that climbs out with ../ makes the whole install fail.
    assertEquals("E_OCR_INSTALL", install(zip(*OcrModelStore.FILE_NAMES.toTypedArray(), "../evil.txt")).code)
    assertEquals("E_OCR_SHA", install(zip("a"), "sha256" to "1".repeat(64)).code)
    // One byte over 64 MiB (67108865) is refused as too large.
    assertEquals("E_OCR_SIZE", install(zip("a"), "size" to 64.0 * 1024 * 1024 + 1).code)
    // A plain http URL is refused.
    assertEquals("E_OCR_URL", install(zip("a"), "url" to "http://127.0.0.1/m.zip").code)
    // None of the failed installs leaves an installed model behind.
    assertTrue(call("OcrModel.status").json.isNull("installed"))
  }
}
