// Stand-in for the sherpa-onnx speech engine (ONNX models on a phone), which no registry here
// serves. Only what com.torrevex calls: synthesis hands on to Debian's espeak-ng, recognition to
// pocketsphinx (pocketsphinx-en-us); enhancement is a plain noise gate and CTC alignment spreads
// the text's tokens over the voiced part of the audio. See README, "Stand-ins".
package com.k2fsa.sherpa.onnx

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.TimeUnit
import kotlin.math.sqrt

object SherpaOnnx {
  const val VERSION = "1.12-standin"

  /** The execution providers this build of the engine has. */
  val providers = listOf("cpu")
}

private fun run(vararg cmd: String): ByteArray {
  val p = ProcessBuilder(*cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start()
  val out = p.inputStream.readBytes()
  if (!p.waitFor(120, TimeUnit.SECONDS) || p.exitValue() != 0) throw IllegalStateException("${cmd[0]} failed")
  return out
}

/** 16-bit PCM samples of a mono WAV file's data chunk, as floats in -1..1. */
private fun wavSamples(wav: ByteArray): FloatArray {
  val b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
  var at = 12
  while (at + 8 <= wav.size) {
    val id = String(wav, at, 4)
    val len = b.getInt(at + 4).let { if (it < 0 || at + 8 + it > wav.size) wav.size - at - 8 else it }
    if (id == "data") return FloatArray(len / 2) { b.getShort(at + 8 + 2 * it) / 32768f }
    at += 8 + len
  }
  return FloatArray(0)
}

private fun rms(s: FloatArray, from: Int, to: Int): Float {
  var e = 0.0
  for (i in from until to) e += s[i] * s[i]
  return if (to > from) sqrt(e / (to - from)).toFloat() else 0f
}

/** Text to speech of one loaded model. */
class OfflineTts(val modelType: String) {
  val sampleRate = 22050
  val numSpeakers = 1

  /** Synthesizes [text]; [speed] and [pitch] are 1 for the voice's own. */
  fun generate(text: String, sid: Int = 0, speed: Float = 1f, pitch: Float = 1f): FloatArray {
    val voice = if (text.any { Character.UnicodeScript.of(it.code) == Character.UnicodeScript.HAN }) "cmn" else "en"
    return wavSamples(run("espeak-ng", "--stdout", "-v", voice, "-s", (175 * speed).toInt().toString(),
      "-p", (50 * pitch).toInt().coerceIn(0, 99).toString(), text))
  }
}

/** Speech to text of one loaded model; takes 16 kHz mono audio. */
class OfflineRecognizer(val modelType: String) {
  val sampleRate = 16000

  fun decode(samples: FloatArray): String {
    if (samples.isEmpty()) return ""
    val wav = File.createTempFile("sherpa", ".wav")
    try {
      val pcm = ByteBuffer.allocate(44 + samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
      pcm.put("RIFF".toByteArray()).putInt(36 + samples.size * 2).put("WAVEfmt ".toByteArray())
        .putInt(16).putShort(1).putShort(1).putInt(sampleRate).putInt(sampleRate * 2).putShort(2).putShort(16)
        .put("data".toByteArray()).putInt(samples.size * 2)
      samples.forEach { pcm.putShort((it.coerceIn(-1f, 1f) * 32767).toInt().toShort()) }
      wav.writeBytes(pcm.array())
      return String(run("pocketsphinx_continuous", "-infile", wav.path, "-logfn", "/dev/null"))
        .lines().map { it.trim() }.filter { it.isNotEmpty() }.joinToString(" ")
    } finally {
      wav.delete()
    }
  }
}

/** Audio of one streaming recognition, fed in pieces. */
class OnlineStream internal constructor() {
  internal var audio = FloatArray(0)
  internal var decodedUpTo = 0
  internal var finished = false
  internal var text = ""

  fun acceptWaveform(samples: FloatArray) { audio += samples }

  fun inputFinished() { finished = true }
}

/** Streaming speech to text: decodes what a stream has heard so far. */
class OnlineRecognizer(val modelType: String) {
  private val offline = OfflineRecognizer(modelType)
  val sampleRate = offline.sampleRate

  fun createStream() = OnlineStream()

  /** Ready once a tenth of a second has come in since the last decode, or the input ended. */
  fun isReady(s: OnlineStream) = s.audio.size - s.decodedUpTo >= sampleRate / 10 || (s.finished && s.audio.size > s.decodedUpTo)

  fun decode(s: OnlineStream) {
    s.text = offline.decode(s.audio)
    s.decodedUpTo = s.audio.size
  }

  fun getResult(s: OnlineStream) = s.text

  /** An endpoint: the input ended, or speech was followed by 0.8 s of silence. */
  fun isEndpoint(s: OnlineStream): Boolean {
    if (s.finished) return true
    val tail = (sampleRate * 0.8).toInt()
    if (s.audio.size <= tail) return false
    return rms(s.audio, 0, s.audio.size - tail) > SILENCE && rms(s.audio, s.audio.size - tail, s.audio.size) < SILENCE
  }

  fun reset(s: OnlineStream) {
    s.audio = FloatArray(0); s.decodedUpTo = 0; s.finished = false; s.text = ""
  }
}

private const val SILENCE = 0.01f

/** Speech enhancement: a noise gate that keeps the length and the sample rate. */
class OfflineSpeechDenoiser(val modelType: String) {
  val sampleRate = 16000

  fun run(samples: FloatArray): FloatArray {
    val frame = 160
    val levels = (samples.indices step frame).map { rms(samples, it, minOf(it + frame, samples.size)) }
    val floor = levels.sorted().getOrElse(levels.size / 10) { 0f }
    val out = samples.copyOf()
    levels.forEachIndexed { i, level ->
      if (level <= floor * 2 + 1e-4f) for (j in i * frame until minOf((i + 1) * frame, out.size)) out[j] *= 0.1f
    }
    return out
  }
}

/** CTC forced alignment: each token with its start and end second. */
object CtcAligner {
  fun align(samples: FloatArray, sampleRate: Int, tokens: List<String>): List<Triple<String, Float, Float>> {
    val frame = sampleRate / 100
    val voiced = (samples.indices step frame).filter { rms(samples, it, minOf(it + frame, samples.size)) > SILENCE }
    val start = (voiced.firstOrNull() ?: 0).toFloat() / sampleRate
    val end = ((voiced.lastOrNull() ?: 0) + frame).coerceAtMost(samples.size).toFloat() / sampleRate
    val total = tokens.sumOf { it.length }.coerceAtLeast(1)
    var at = start
    return tokens.map { t ->
      val next = at + (end - start) * t.length / total
      Triple(t, at, next).also { at = next }
    }
  }
}
