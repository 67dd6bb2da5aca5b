/*
 * Exercises the speech bridge: model detection from folder contents, tar extraction, speech
 * synthesis and recognition, enhancement, WAV round trips, forced alignment, live microphone
 * capture and hardware support queries. Model folders are built under filesDir from files whose
 * text is their own name. Device events are gathered into a list guarded by its own lock.
 */
package com.torrevex

import com.facebook.react.bridge.BridgeJson
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.obtarix.call
import com.obtarix.host.Phone
import com.obtarix.json
import com.obtarix.obj
import com.obtarix.ota.OtaBundle
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class TorreVexModuleTest {
  init { Phone.boot() }

  /**
   * The event hook is installed at construction, after boot, so it captures every event of the
   * test. Reads that may overlap a sender take the same lock.
   */
  private val events = mutableListOf<Pair<String, Any?>>().also { e -> Phone.host.onDeviceEvent = { n, d -> synchronized(e) { e += n to d } } }

  @After fun clearMicrophone() = ShadowAudioRecord.clearSource()

  /**
   * Each file's content is its own relative path, and parent folders are made first so nested
   * names such as espeak-ng-data/phontab can be written. Returns the folder path.
   */
  private fun folder(name: String, vararg files: String) = File(Phone.app.filesDir, name).apply {
    files.forEach { File(this, it).apply { parentFile!!.mkdirs(); writeText(it) } }
  }.path

  private val tts by lazy { folder("vits-en", "model.onnx", "tokens.txt", "espeak-ng-data/phontab") }

  /** "hello world" spoken by the TTS engine: its samples, as they cross the bridge, and rate. */
  private fun hello(): Pair<JSONArray, Int> {
    // Initializes the voice under id t and requires a rate of 22050 Hz; the trailing nulls fill
    // the method's optional arguments in order.
    assertEquals(22050, call("TorreVex.initializeTts", "t", tts, "auto", 1, false, null, null, null, null, null, null, null, null).json.getInt("sampleRate"))
    val r = call("TorreVex.generateTts", "t", "hello world", obj()).value as ReadableMap
    // The samples are turned back into JSON so that later calls can send them as a plain array
    // argument.
    return BridgeJson.toJson(r.getArray("samples")) as JSONArray to r.getInt("sampleRate")
  }

  @Test
  fun detectsModelTypesFromTheirFiles() {
    assertEquals("vits", call("TorreVex.detectTtsModel", tts, null).json.getString("modelType"))
    assertEquals("kokoro", call("TorreVex.detectTtsModel", folder("kokoro", "model.onnx", "voices.bin", "tokens.txt"), null).json.getString("modelType"))
    val dir = folder("zipformer", "encoder.onnx", "encoder.int8.onnx", "decoder.onnx", "joiner.onnx", "tokens.txt")
    val stt = call("TorreVex.detectSttModel", dir, true, null).json
    assertEquals("transducer", stt.getString("modelType"))
    // With the second argument true, the int8 encoder is chosen over the plain one.
    assertEquals(File(dir, "encoder.int8.onnx").path, stt.getJSONObject("files").getString("encoder"))
    val nemo = folder("nemo-ctc-en", "model.onnx", "tokens.txt")
    assertEquals("nemo_ctc", call("TorreVex.detectSttModel", nemo, null, null).json.getString("modelType"))
    // The folder alone is detected as nemo_ctc, but a type given as the third argument wins over
    // it.
    assertEquals("zipformer_ctc", call("TorreVex.detectSttModel", nemo, null, "zipformer_ctc").json.getString("modelType"))
    assertEquals(false, call("TorreVex.detectSttModel", folder("empty"), null, null).json.getBoolean("detected"))
    assertEquals("stt", (call("TorreVex.listModelsAtPath", Phone.app.filesDir.path, false).value as ReadableArray).toArrayList()
      .map { it as Map<*, *> }.first { it["name"] == "zipformer" }["kind"])
    assertEquals(true, call("TorreVex.testSherpaInit").json.getBoolean("loaded"))
  }

  @Test
  fun extractsTarArchivesWithStripShaAndProgress() {
    // Builds a tar archive in memory, bzip2 by default, in which each entry's content is its own
    // name, so a file's text tells which entry it came from.
    fun tar(vararg entries: String, compress: (OutputStream) -> OutputStream = ::BZip2CompressorOutputStream) = ByteArrayOutputStream().also { out ->
      TarArchiveOutputStream(compress(out)).use { t ->
        entries.forEach { n -> t.putArchiveEntry(TarArchiveEntry(n).apply { size = n.length.toLong() }); t.write(n.toByteArray()); t.closeArchiveEntry() }
      }
    }.toByteArray()
    val good = File(Phone.app.cacheDir, "m.tar.bz2").apply { writeBytes(tar("pkg/model.onnx", "pkg/sub/tokens.txt")) }
    val target = File(Phone.app.filesDir, "models/m")
    fun extract(file: File, force: Boolean, sha: String?) = call("TorreVex.extractArchive", file.path, target.path, force, 1, "tts", false, sha, null)
    // A hash from OtaBundle.sha256 over the archive bytes lets extraction go ahead, and the two
    // entries give a file count of 2.
    assertEquals(2, extract(good, false, OtaBundle.sha256(good.readBytes())).json.getInt("files"))
    // The shared top folder pkg is stripped on disk: the file lands at sub/tokens.txt while its
    // content still holds the full entry name.
    assertEquals("sub/tokens.txt", File(target, "sub/tokens.txt").readText().removePrefix("pkg/"))
    fun bytesLastReported() = synchronized(events) { events.last { it.first == "TorreVexExtractProgress" } }.second.let { (it as ReadableMap).getDouble("bytes").toLong() }
    // The last progress event reports bytes equal to the compressed file's length, so progress
    // counts archive bytes read rather than bytes written.
    assertEquals(good.length(), bytesLastReported())
    val gz = File(Phone.app.cacheDir, "m.tar.gz").apply { writeBytes(tar("pkg/model.onnx", compress = ::GzipCompressorOutputStream)) }
    assertEquals(1, extract(gz, true, OtaBundle.sha256(gz.readBytes())).json.getInt("files"))
    assertEquals(gz.length(), bytesLastReported())
    // Without force, and with the target already filled, extraction is skipped.
    assertEquals(true, extract(good, false, null).json.getBoolean("skipped"))
    assertEquals("E_ARCHIVE", extract(good, true, "0".repeat(64)).code)
    val evil = File(Phone.app.cacheDir, "e.tar.bz2").apply { writeBytes(tar("pkg/../../evil.txt")) }
    // An entry whose path climbs out of the target with .. is refused, and the files from the
    // earlier extraction stay in place.
    assertEquals("E_ARCHIVE", extract(evil, true, null).code)
    assertTrue(File(target, "model.onnx").isFile)
  }

  @Test
  fun speaksRecognizesEnhancesAndAligns() {
    val (samples, rate) = hello()
    // More than half a second of audio, with some sample louder than 0.1, rules out an empty or
    // silent result.
    assertTrue(samples.length() > rate / 2)
    assertTrue((0 until samples.length()).any { Math.abs(samples.getDouble(it)) > 0.1 })
    assertEquals("E_TTS", call("TorreVex.generateTts", "nobody", "hi", obj()).code)
    call("TorreVex.generateTtsStream", "t", "job", "Hello. World.", obj())
    // Two sentences give two chunk events and then one end event. The list holds only these, so
    // the earlier generateTts raised no events.
    assertEquals(listOf("TorreVexTtsStreamChunk", "TorreVexTtsStreamChunk", "TorreVexTtsStreamEnd"), events.map { it.first })

    call("TorreVex.initializeStt", "s", folder("zip", "encoder.onnx", "decoder.onnx", "joiner.onnx", "tokens.txt"),
      null, null, null, null, null, null, null, null, null, null, null, null, null)
    // The 22050 Hz samples are passed together with their own rate, not the recognizer's.
    assertTrue(call("TorreVex.transcribeSamples", "s", samples, rate).json.getString("text").isNotBlank())

    call("TorreVex.initializeEnhancement", "e", folder("gtcrn", "gtcrn_simple.onnx"), null, null, null, null)
    assertEquals(samples.length(), call("TorreVex.enhanceSamples", "e", samples, rate).json.getJSONArray("samples").length())

    val wav = File(Phone.app.cacheDir, "hello.wav").path
    assertEquals(wav, call("TorreVex.saveTtsAudioToFile", samples, rate, wav).value)
    val back = call("TorreVex.decodeAudioFileToFloatSamples", wav, null).json
    assertEquals(rate, back.getInt("sampleRate"))
    // A sample a quarter second in survives the 16-bit WAV round trip to within 1e-4.
    assertEquals(samples.getDouble(rate / 4), back.getJSONArray("samples").getDouble(rate / 4), 1e-4)
    // With 0.5 as the second argument, only rate/2 samples come back, which is 11025 at 22050 Hz.
    assertEquals(rate / 2, call("TorreVex.decodeAudioFileToFloatSamples", wav, 0.5).json.getJSONArray("samples").length())

    val spans = (call("TorreVex.runCTCForcedAlignment", wav, "hello world", folder("ctc", "model.onnx", "tokens.txt"), "en").value as ReadableArray)
      .toArrayList().map { it as Map<*, *> }
    assertEquals(listOf("hello", "world"), spans.map { it["token"] })
    // Spans must not overlap: the first token ends no later than the second one starts.
    assertTrue((spans[0]["end"] as Double) <= (spans[1]["start"] as Double) + 1e-6)
  }

  @Test
  fun liveMicrophoneEmitsSamplesAndProvidersAreReported() {
    ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
      override fun readInShortArray(a: ShortArray, off: Int, size: Int, blocking: Boolean): Int {
        // Every sample is 1000, and each read sleeps 5 ms, so reads are paced rather than returned
        // back to back.
        for (i in 0 until size) a[off + i] = 1000; Thread.sleep(5); return size
      }
    })
    assertEquals(true, call("TorreVex.startPcmLiveStream", obj("sampleRate" to 16000)).value)
    assertEquals("E_LIVE", call("TorreVex.startPcmLiveStream", obj()).code)
    val end = System.currentTimeMillis() + 5_000
    // Waits up to five seconds for the first chunk event, taking the lock on each check.
    while (synchronized(events) { events.none { it.first == "TorreVexPcmLiveStream" } } && System.currentTimeMillis() < end) Thread.sleep(10)
    assertEquals(true, call("TorreVex.stopPcmLiveStream").value)
    val chunk = synchronized(events) { events.first { it.first == "TorreVexPcmLiveStream" }.second as ReadableMap }
    // Samples cross the bridge as floats, where 1000 / 32768 is about 0.0305.
    assertEquals(1000 / 32768.0, chunk.getArray("samples")!!.getDouble(0), 1e-6)

    assertEquals(listOf("cpu"), (call("TorreVex.getAvailableProviders").value as ReadableArray).toArrayList())
    assertEquals(false, call("TorreVex.getNnapiSupport", null).json.getBoolean("canUse"))
    assertEquals(false, call("TorreVex.getCoreMlSupport", null).json.getBoolean("deviceSupported"))
    assertEquals(null, call("TorreVex.getDeviceQnnSoc").value)
  }
}
