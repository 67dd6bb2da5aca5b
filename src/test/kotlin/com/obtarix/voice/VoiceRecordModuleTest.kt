/*
 * Feeds the voice recorder a scripted microphone through ShadowAudioRecord. It checks the busy,
 * empty and not-recording errors, the peak amplitude, and the WAV header and length of the file
 * that stop returns. The source is read away from the test thread, so the test waits on a volatile
 * flag, set once reads come back empty, before asking for results.
 */
package com.obtarix.voice

import com.obtarix.call
import com.obtarix.host.Phone
import com.obtarix.json
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class VoiceRecordModuleTest {
  init { Phone.boot() }

  @After fun clearMicrophone() = ShadowAudioRecord.clearSource()

  /** Set once the microphone has handed out all it heard and been read again. */
  @Volatile private var drained = false

  /** The microphone hears [bytes] of 16-bit PCM whose loudest sample is -12000, then nothing. */
  private fun speak(bytes: Int) {
    var left = bytes
    drained = false
    ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
      override fun readInByteArray(a: ByteArray, off: Int, size: Int, blocking: Boolean): Int {
        // Rounds down to whole 16-bit samples. Once the byte budget is spent it returns 0 and
        // sleeps briefly, so a polling reader does not spin.
        val n = minOf(size, left) and 1.inv()
        val buf = ByteBuffer.wrap(a, off, n).order(ByteOrder.LITTLE_ENDIAN)
        for (i in 0 until n / 2) buf.putShort(if (i == 0) -12000 else 300)
        left -= n
        if (n == 0) { drained = true; Thread.sleep(5) }
        return n
      }
    })
  }

  /**
   * Polls up to 1000 times at 5 ms, about five seconds, then returns whether or not the microphone
   * drained.
   */
  private fun awaitDrained() { repeat(1000) { if (drained) return; Thread.sleep(5) } }

  @Test
  fun recordsAWavFileWithItsDuration() {
    speak(16_000)
    call("VoiceRecord.start")
    assertEquals("E_BUSY", call("VoiceRecord.start").code)
    awaitDrained()
    assertEquals(12000.0, call("VoiceRecord.getAmplitude").value)
    val r = call("VoiceRecord.stop").json
    // Worked case: 16000 bytes are 8000 samples, and at the 16000 Hz rate found at header offset
    // 24 that is 0.5 s.
    assertEquals(0.5, r.getDouble("duration"), 1e-9)
    val wav = File(r.getString("path")).readBytes()
    val h = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
    assertEquals(44 + 16_000, wav.size)
    assertEquals("RIFF", String(wav, 0, 4)); assertEquals(36 + 16_000, h.getInt(4))
    assertEquals(16_000, h.getInt(24)); assertEquals(1, h.getShort(22).toInt()); assertEquals(16, h.getShort(34).toInt())
    assertEquals(16_000, h.getInt(40))
    assertEquals(-1.0, call("VoiceRecord.getAmplitude").value)
  }

  @Test
  fun peakNoRecordingAndTooShortAreReported() {
    assertEquals("E_NOT_RECORDING", call("VoiceRecord.stop").code)
    speak(800)
    call("VoiceRecord.start")
    awaitDrained()
    // 800 bytes are 400 samples, 25 ms at 16 kHz, which stop rejects as empty.
    assertEquals("E_EMPTY", call("VoiceRecord.stop").code)
  }
}
