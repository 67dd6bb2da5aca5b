/*
 * Records microphone audio as 16 kHz mono 16-bit PCM and returns it to JavaScript as a WAV file in
 * the cache directory. start opens an AudioRecord and launches a daemon reader thread. That thread
 * appends each chunk to an in-memory buffer and tracks the loudest sample, which getAmplitude
 * polls and resets. stop must follow a start: it ends and joins the thread, then writes a 44-byte
 * header plus the bytes. cancel and invalidate go through teardown and discard the audio.
 */
package com.obtarix.voice

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * 语音记账：自家录音模块。
 *
 * 用 AudioRecord 录 16k 单声道 16bit PCM，全程缓冲在内存里，结束时写成缓存目录中的
 * WAV 文件（44 字节头 + PCM）。
 *
 * 接口：
 *   start()            → 开始录音
 *   stop()             → 结束，resolve { path, name, type:"audio/wav", size, duration }
 *   cancel()           → 停止并丢弃
 *   getAmplitude()     → 上次读取以来的峰值（未在录时为 -1）
 * 错误码：E_BUSY / E_NOT_RECORDING / E_EMPTY / E_START。
 */
class VoiceRecordModule(private val ctx: ReactApplicationContext) :
  ReactContextBaseJavaModule(ctx) {

  private var record: AudioRecord? = null
  private var reader: Thread? = null
  private var sink: ByteArrayOutputStream? = null

  @Volatile private var running = false
  @Volatile private var peak = 0

  override fun getName() = "VoiceRecord"

  @ReactMethod
  fun start(promise: Promise) {
    if (record != null) {
      promise.reject(E_BUSY, "已经在录了")
      return
    }
    try {
      val minBuf = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
      if (minBuf <= 0) {
        promise.reject(E_START, "麦克风没启动起来")
        return
      }
      // 16000 * 2 / 5 = 6400 bytes, or 3200 samples; the larger of this and the device minimum
      // sizes both the recorder buffer and each read chunk.
      val bufSize = maxOf(minBuf, SAMPLE_RATE * 2 / 5) // 至少 ~200ms
      val r = AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize)
      if (r.state != AudioRecord.STATE_INITIALIZED) {
        r.release()
        promise.reject(E_START, "麦克风没启动起来")
        return
      }
      // Initial capacity is 16000 * 2 * 8 = 256000 bytes; the stream grows past that for longer
      // recordings.
      val buf = ByteArrayOutputStream(SAMPLE_RATE * 2 * 8) // 预留 8 秒
      r.startRecording()
      record = r
      sink = buf
      peak = 0
      running = true
      // The loop ends when running turns false or when read returns a negative error code or
      // throws; a zero-length read just retries.
      reader = Thread {
        val data = ByteArray(bufSize)
        while (running) {
          val n = try {
            r.read(data, 0, data.size)
          } catch (e: Exception) {
            -1
          }
          if (n < 0) break
          if (n == 0) continue
          // Locked on buf because stop copies the buffer from another thread, possibly after its
          // join has timed out.
          synchronized(buf) { buf.write(data, 0, n) }
          // 小端 16bit 样本，取绝对值的最大者
          var p = peak
          var i = 0
          // Stepping two bytes at a time ignores a trailing odd byte.
          while (i + 1 < n) {
            // Low byte masked, high byte shifted, then toShort sign-extends; bytes 0x00, 0x80 give
            // -32768, whose magnitude 32768 is the largest possible peak.
            val s = ((data[i + 1].toInt() shl 8) or (data[i].toInt() and 0xff)).toShort().toInt()
            val a = if (s < 0) -s else s
            if (a > p) p = a
            i += 2
          }
          peak = p
        }
      }.apply { isDaemon = true; start() }
      promise.resolve(null)
    } catch (e: Exception) {
      // teardown resets the flags and any fields already assigned before the failure is reported.
      teardown()
      promise.reject(E_START, e.message ?: "麦克风没启动起来")
    }
  }

  @ReactMethod
  fun stop(promise: Promise) {
    val r = record
    val buf = sink
    if (r == null || buf == null) {
      promise.reject(E_NOT_RECORDING, "没有在录音")
      return
    }
    // Clearing the fields first makes later stop or getAmplitude calls see an idle module; running
    // = false lets the reader exit, and the join waits up to 800 ms for its last write.
    record = null
    sink = null
    running = false
    try {
      reader?.join(800)
    } catch (_: Exception) {
    }
    reader = null
    try {
      r.stop()
    } catch (_: Exception) {
    }
    try {
      r.release()
    } catch (_: Exception) {
    }

    val pcm = synchronized(buf) { buf.toByteArray() }
    if (pcm.isEmpty()) {
      promise.reject(E_EMPTY, "没录到声音，再试一次")
      return
    }
    // At 32000 bytes per second, 1600 bytes is exactly 0.05 s, so anything shorter is rejected
    // below.
    val dur = pcm.size.toDouble() / BYTES_PER_SEC // s16le 单声道
    if (dur < 0.05) {
      // 不到 50ms，当作没录到
      promise.reject(E_EMPTY, "没录到声音，再试一次")
      return
    }
    try {
      val file = File(ctx.cacheDir, "voice_${System.currentTimeMillis()}.wav")
      file.writeBytes(wavHeader(pcm.size) + pcm)
      val m = Arguments.createMap()
      m.putString("path", file.absolutePath)
      m.putString("name", file.name)
      m.putString("type", "audio/wav")
      m.putDouble("size", file.length().toDouble())
      m.putDouble("duration", dur)
      promise.resolve(m)
    } catch (e: Exception) {
      promise.reject(E_EMPTY, e.message ?: "录音存不下来，再试一次")
    }
  }

  @ReactMethod
  fun cancel() {
    teardown()
  }

  @ReactMethod
  fun getAmplitude(promise: Promise) {
    if (record == null) {
      promise.resolve(-1.0) // 未在录
      return
    }
    val p = peak
    peak = 0 // 读后清零，按"近期"段判
    promise.resolve(p.toDouble())
  }

  /**
   * Shared stop path for cancel, start failures and invalidate; it settles no promise, drops the
   * buffered audio along with sink, and gives the reader up to 500 ms to exit.
   */
  private fun teardown() {
    running = false
    val r = record
    record = null
    sink = null
    try {
      reader?.join(500)
    } catch (_: Exception) {
    }
    reader = null
    if (r != null) {
      try {
        r.stop()
      } catch (_: Exception) {
      }
    }
    if (r != null) {
      try {
        r.release()
      } catch (_: Exception) {
      }
    }
    peak = 0
  }

  private fun wavHeader(pcmBytes: Int): ByteArray {
    // The RIFF chunk size is the file length minus 8: 44 - 8 + pcmBytes.
    val total = 36 + pcmBytes
    val h = ByteArray(44)
    fun s(off: Int, v: String) { for (i in v.indices) h[off + i] = v[i].code.toByte() }
    fun i32(off: Int, v: Int) { h[off] = (v and 0xff).toByte(); h[off + 1] = ((v shr 8) and 0xff).toByte(); h[off + 2] = ((v shr 16) and 0xff).toByte(); h[off + 3] = ((v shr 24) and 0xff).toByte() }
    fun i16(off: Int, v: Int) { h[off] = (v and 0xff).toByte(); h[off + 1] = ((v shr 8) and 0xff).toByte() }
    s(0, "RIFF"); i32(4, total); s(8, "WAVE")
    s(12, "fmt "); i32(16, 16); i16(20, 1); i16(22, 1)
    i32(24, SAMPLE_RATE); i32(28, SAMPLE_RATE * 2); i16(32, 2); i16(34, 16)
    s(36, "data"); i32(40, pcmBytes)
    return h
  }

  /**
   * Runs when the React context goes away, so an active recording is stopped and its AudioRecord
   * released.
   */
  override fun invalidate() {
    teardown()
    super.invalidate()
  }

  companion object {
    private const val SAMPLE_RATE = 16000
    private const val BYTES_PER_SEC = SAMPLE_RATE * 2
    private const val E_BUSY = "E_BUSY"
    private const val E_NOT_RECORDING = "E_NOT_RECORDING"
    private const val E_EMPTY = "E_EMPTY"
    private const val E_START = "E_START"
  }
}
