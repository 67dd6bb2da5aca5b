package com.torrevex

import android.content.Context
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.WritableArray
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest

/** Mono float samples in -1..1 at [sampleRate]. */
class Pcm(val samples: FloatArray, val sampleRate: Int)

/** Audio files: WAV read and write, resampling, other formats through Android's codecs. */
internal object AudioIo {
  fun floats(a: ReadableArray) = FloatArray(a.size()) { a.getDouble(it).toFloat() }

  fun array(s: FloatArray): WritableArray = Arguments.createArray().also { a -> s.forEach { a.pushDouble(it.toDouble()) } }

  /** A path, a file:// uri or a content:// uri, opened for reading. */
  fun open(ctx: Context, uri: String): InputStream = when {
    uri.startsWith("content://") -> ctx.contentResolver.openInputStream(Uri.parse(uri)) ?: throw IllegalStateException("打不开 $uri")
    else -> File(uri.removePrefix("file://")).inputStream()
  }

  fun openOut(ctx: Context, uri: String): OutputStream =
    ctx.contentResolver.openOutputStream(Uri.parse(uri), "wt") ?: throw IllegalStateException("写不进 $uri")

  fun sha256(input: InputStream): String = input.use { s ->
    val md = MessageDigest.getInstance("SHA-256")
    val buf = ByteArray(1 shl 16)
    while (true) { val n = s.read(buf); if (n <= 0) break; md.update(buf, 0, n) }
    md.digest().joinToString("") { "%02x".format(it) }
  }

  /** 16-bit PCM mono WAV of [samples]. */
  fun wav(samples: FloatArray, sampleRate: Int): ByteArray {
    val b = ByteBuffer.allocate(44 + samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
    b.put("RIFF".toByteArray()).putInt(36 + samples.size * 2).put("WAVEfmt ".toByteArray())
      .putInt(16).putShort(1).putShort(1).putInt(sampleRate).putInt(sampleRate * 2).putShort(2).putShort(16)
      .put("data".toByteArray()).putInt(samples.size * 2)
    samples.forEach { b.putShort((it.coerceIn(-1f, 1f) * 32767).toInt().toShort()) }
    return b.array()
  }

  /** Reads WAV (PCM 8/16/24/32-bit or float) or, through the device's codecs, another format. */
  fun read(ctx: Context, uri: String): Pcm {
    val bytes = open(ctx, uri).use { it.readBytes() }
    if (bytes.size >= 12 && String(bytes, 0, 4) == "RIFF" && String(bytes, 8, 4) == "WAVE") return parseWav(bytes)
    return decode(ctx, uri)
  }

  private fun parseWav(w: ByteArray): Pcm {
    val b = ByteBuffer.wrap(w).order(ByteOrder.LITTLE_ENDIAN)
    var at = 12
    var format = 1; var channels = 1; var rate = 16000; var bits = 16
    while (at + 8 <= w.size) {
      val id = String(w, at, 4)
      val len = b.getInt(at + 4).let { if (it < 0 || at + 8 + it > w.size) w.size - at - 8 else it }
      if (id == "fmt ") {
        format = b.getShort(at + 8).toInt(); channels = b.getShort(at + 10).toInt()
        rate = b.getInt(at + 12); bits = b.getShort(at + 22).toInt()
      } else if (id == "data") {
        val width = bits / 8
        val frames = len / (width * channels)
        val out = FloatArray(frames) { f ->
          var sum = 0f
          for (c in 0 until channels) {
            val p = at + 8 + (f * channels + c) * width
            sum += when {
              format == 3 -> b.getFloat(p)
              width == 1 -> ((w[p].toInt() and 0xff) - 128) / 128f
              width == 2 -> b.getShort(p) / 32768f
              width == 3 -> ((w[p].toInt() and 0xff) or ((w[p + 1].toInt() and 0xff) shl 8) or (w[p + 2].toInt() shl 16)) / 8388608f
              else -> b.getInt(p) / 2147483648f
            }
          }
          sum / channels
        }
        return Pcm(out, rate)
      }
      at += 8 + len + (len and 1)
    }
    throw IllegalArgumentException("WAV 文件里没有音频数据")
  }

  /** Linear resampling to [rate]. */
  fun resample(p: Pcm, rate: Int): FloatArray {
    if (p.sampleRate == rate || p.samples.isEmpty()) return p.samples
    val n = (p.samples.size.toLong() * rate / p.sampleRate).toInt()
    return FloatArray(n) { i ->
      val x = i.toDouble() * p.sampleRate / rate
      val a = x.toInt().coerceAtMost(p.samples.size - 1)
      val b = (a + 1).coerceAtMost(p.samples.size - 1)
      (p.samples[a] + (p.samples[b] - p.samples[a]) * (x - a)).toFloat()
    }
  }

  /** Decodes a compressed audio file with the device's codecs, to mono 16-bit PCM. */
  private fun decode(ctx: Context, uri: String): Pcm {
    val ex = MediaExtractor()
    try {
      if (uri.startsWith("content://")) ex.setDataSource(ctx, Uri.parse(uri), null) else ex.setDataSource(uri.removePrefix("file://"))
      val track = (0 until ex.trackCount).firstOrNull { ex.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true }
        ?: throw IllegalArgumentException("文件里没有音轨")
      ex.selectTrack(track)
      val fmt = ex.getTrackFormat(track)
      val codec = MediaCodec.createDecoderByType(fmt.getString(MediaFormat.KEY_MIME)!!)
      codec.configure(fmt, null, null, 0); codec.start()
      var rate = fmt.getInteger(MediaFormat.KEY_SAMPLE_RATE); var channels = fmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
      val out = ArrayList<Float>()
      val info = MediaCodec.BufferInfo()
      var inputDone = false
      while (true) {
        if (!inputDone) {
          val i = codec.dequeueInputBuffer(10_000)
          if (i >= 0) {
            val n = ex.readSampleData(codec.getInputBuffer(i)!!, 0)
            if (n < 0) { codec.queueInputBuffer(i, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM); inputDone = true }
            else { codec.queueInputBuffer(i, 0, n, ex.sampleTime, 0); ex.advance() }
          }
        }
        val o = codec.dequeueOutputBuffer(info, 10_000)
        if (o == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
          rate = codec.outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE); channels = codec.outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
        } else if (o >= 0) {
          val s = codec.getOutputBuffer(o)!!.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
          while (s.remaining() >= channels) { var sum = 0f; repeat(channels) { sum += s.get() / 32768f }; out += sum / channels }
          codec.releaseOutputBuffer(o, false)
          if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
        }
      }
      codec.stop(); codec.release()
      return Pcm(out.toFloatArray(), rate)
    } finally {
      ex.release()
    }
  }

  /** Writes [p] as [format]: "wav" here, "m4a"/"aac" through the device's AAC encoder. */
  fun write(p: Pcm, path: String, format: String, bitrateKbps: Int) {
    when (format.lowercase()) {
      "wav" -> File(path).writeBytes(wav(p.samples, p.sampleRate))
      "m4a", "aac", "mp4" -> encodeAac(p, path, bitrateKbps)
      else -> throw IllegalArgumentException("不支持的格式：$format")
    }
  }

  private fun encodeAac(p: Pcm, path: String, kbps: Int) {
    val fmt = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, p.sampleRate, 1).apply {
      setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
      setInteger(MediaFormat.KEY_BIT_RATE, kbps * 1000)
    }
    val codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
    codec.configure(fmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE); codec.start()
    val muxer = MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
    val pcm = ByteBuffer.wrap(wav(p.samples, p.sampleRate), 44, p.samples.size * 2)
    val info = MediaCodec.BufferInfo()
    var track = -1; var fed = 0L; var inputDone = false
    try {
      while (true) {
        if (!inputDone) {
          val i = codec.dequeueInputBuffer(10_000)
          if (i >= 0) {
            val buf = codec.getInputBuffer(i)!!
            val n = minOf(buf.remaining(), pcm.remaining())
            buf.put(pcm.array(), pcm.position(), n); pcm.position(pcm.position() + n)
            val us = fed * 1_000_000 / p.sampleRate; fed += n / 2
            inputDone = !pcm.hasRemaining()
            codec.queueInputBuffer(i, 0, n, us, if (inputDone) MediaCodec.BUFFER_FLAG_END_OF_STREAM else 0)
          }
        }
        val o = codec.dequeueOutputBuffer(info, 10_000)
        if (o == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) { track = muxer.addTrack(codec.outputFormat); muxer.start() }
        else if (o >= 0) {
          if (track >= 0 && info.size > 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) muxer.writeSampleData(track, codec.getOutputBuffer(o)!!, info)
          codec.releaseOutputBuffer(o, false)
          if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
        }
      }
    } finally {
      codec.stop(); codec.release()
      if (track >= 0) muxer.stop()
      muxer.release()
    }
  }
}
