/*
 * Bridges JavaScript calls to on-device speech engines: speech synthesis, offline and streaming
 * recognition, speech enhancement, forced alignment, model discovery, archive extraction, audio
 * file handling and live microphone capture. Calls settle their promise through settle, either
 * inline on the calling thread for quick lookups or on a new thread through bg for engine and file
 * work. Engines, streams, players and cancellation flags live in concurrent maps keyed by ids the
 * caller picks. Initialize calls detect the model with ModelDetect and store the engine, later
 * calls find it with of, and unload calls remove it. Long jobs such as streamed synthesis,
 * extraction and the microphone report through device events and stop when their flag is set or
 * cleared, invalidate included.
 */
package com.torrevex

import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.os.Build
import androidx.core.content.FileProvider
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.k2fsa.sherpa.onnx.CtcAligner
import com.k2fsa.sherpa.onnx.OfflineRecognizer
import com.k2fsa.sherpa.onnx.OfflineSpeechDenoiser
import com.k2fsa.sherpa.onnx.OfflineTts
import com.k2fsa.sherpa.onnx.OnlineRecognizer
import com.k2fsa.sherpa.onnx.OnlineStream
import com.k2fsa.sherpa.onnx.SherpaOnnx
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 端侧语音（TorreVex）：语音合成、语音识别、语音增强、强制对齐、模型文件与音频文件。
 *
 * Shapes of what the calls resolve (samples are mono floats in -1..1):
 *  - audio: `{ samples: number[], sampleRate }` (generateTts, enhanceSamples, feed/flushOnlineEnhancement,
 *    decodeAudioFileToFloatSamples); generateTtsWithTimestamps adds `timestamps: Span[]`
 *  - Span: `{ token, start, end }` in seconds (runCTCForcedAlignment resolves Span[])
 *  - recognition: `{ text }` (transcribeSamples, transcribeFile, getSttStreamResult);
 *    processSttAudioChunk adds `isEndpoint`
 *  - engine: initializeTts `{ modelType, sampleRate, numSpeakers }`, initializeStt /
 *    initializeOnlineSttWithOptions / initialize(Online)Enhancement `{ modelType, sampleRate }`
 *  - detection: `{ detected, kind, modelType, files: { role: absolutePath } }`, kind and modelType
 *    null when nothing was detected
 *  - model listing: `{ path, name, kind, modelType }` (listAssetModels: path is the asset folder)
 *  - extraction: `{ path, files, skipped }`
 *  - accelerator: `{ provider, compiled, deviceSupported, canUse }`
 *  - files written or copied resolve their path or content uri; other calls resolve true, or
 *    false when there was nothing to do.
 * Events: TorreVexExtractProgress `{ filePath, bytes, total, percent }` (total 0 when unknown),
 * TorreVexTtsStreamChunk `{ jobId, samples, sampleRate }`, TorreVexTtsStreamEnd `{ jobId, cancelled }`,
 * TorreVexPcmLiveStream `{ samples, sampleRate }`.
 * An unknown instanceId or streamId rejects with the area's code.
 */
class TorreVexModule(private val ctx: ReactApplicationContext) : NativeTorreVexSpec(ctx) {

  /**
   * Carries its own reject code, so settle rejects with that code rather than the area code the
   * call passed in.
   */
  private class Fail(val code: String, message: String) : Exception(message)
  /**
   * speed, volume and pitch are mutable so updateTtsParams can change them between calls; synth
   * reads all three on every call, so a change applies from the next synthesis on.
   */
  private class Tts(val engine: OfflineTts, var speed: Float, var volume: Float = 1f, var pitch: Float = 1f)
  /**
   * config starts from the initialize options and grows through setSttConfig; a key merged later
   * replaces the earlier value.
   */
  private class Stt(val engine: OfflineRecognizer, val config: MutableMap<String, Any?>)
  /**
   * Keeps the id of the recognizer it came from so unloadOnlineStt can drop every stream of that
   * instance along with it.
   */
  private class SttStream(val instanceId: String, val recognizer: OnlineRecognizer, val stream: OnlineStream)
  /**
   * pending holds fed samples that do not yet make a whole tenth-of-a-second frame; rate is the
   * latest fed rate, 16000 until the first feed, which is what a flush reports if nothing was fed.
   */
  private class Denoise(val engine: OfflineSpeechDenoiser, var pending: FloatArray = FloatArray(0), var rate: Int = 16000)

  /**
   * Every registry is a ConcurrentHashMap because calls reach them both on the bridge thread
   * through settle and on the threads bg starts; reusing an id replaces the earlier entry.
   */
  private val tts = ConcurrentHashMap<String, Tts>()
  private val stt = ConcurrentHashMap<String, Stt>()
  private val onlineStt = ConcurrentHashMap<String, OnlineRecognizer>()
  private val streams = ConcurrentHashMap<String, SttStream>()
  private val enhancers = ConcurrentHashMap<String, Denoise>()
  private val onlineEnhancers = ConcurrentHashMap<String, Denoise>()
  /**
   * Cancellation flags of running streamed syntheses, keyed by jobId; an entry exists only from
   * generateTtsStream's start until its finally block.
   */
  private val ttsJobs = ConcurrentHashMap<String, AtomicBoolean>()
  /**
   * Cancellation flags of running extractions, keyed by the archive's path or asset path exactly
   * as passed, which is the string cancelExtraction must send.
   */
  private val extractions = ConcurrentHashMap<String, AtomicBoolean>()
  private val players = ConcurrentHashMap<String, AudioTrack>()
  /**
   * The recording thread: non-null from startPcmLiveStream until stopPcmLiveStream, and its
   * presence makes a second start reject.
   */
  @Volatile private var live: Thread? = null
  /**
   * Read by the recording loop on every pass; volatile so clearing it from another thread, in stop
   * or invalidate, is seen and the loop ends after its current read.
   */
  @Volatile private var liveRunning = false

  // ---- plumbing ----

  private fun settle(p: Promise, code: String, block: () -> Any?) {
    // Catch order matters: Fail and CancellationException are both Exceptions, so they are caught
    // before the general case. Fail rejects with its own code, a cancellation with E_CANCELLED,
    // anything else with the area code and the message, or the exception's text when it has none.
    try { p.resolve(block()) } catch (e: Fail) { p.reject(e.code, e.message) } catch (e: CancellationException) {
      p.reject(E_CANCELLED, "已取消")
    } catch (e: Exception) { p.reject(code, e.message ?: e.toString()) }
  }

  /** Heavy work (engines, files) runs off the bridge thread. */
  private fun bg(p: Promise, code: String, block: () -> Any?) = Thread { settle(p, code, block) }.start()

  /**
   * An unknown id throws Fail, so the promise rejects with the given area code rather than
   * resolving null.
   */
  private fun <T> of(map: Map<String, T>, id: String, code: String): T = map[id] ?: throw Fail(code, "没有这个实例：$id")

  /**
   * Null when the map is null, the key is absent or its value is null, so optional options need no
   * separate checks.
   */
  private fun ReadableMap?.num(k: String) = if (this != null && hasKey(k) && !isNull(k)) getDouble(k) else null
  private fun ReadableMap?.str(k: String) = if (this != null && hasKey(k) && !isNull(k)) getString(k) else null

  /**
   * The audio shape that sample-returning calls resolve; the rate is whatever the caller passes,
   * and nothing is resampled here.
   */
  private fun audio(samples: FloatArray, rate: Int): WritableMap = Arguments.createMap().apply {
    putArray("samples", AudioIo.array(samples)); putInt("sampleRate", rate)
  }

  /**
   * Turns (token, start, end) triples into Span objects, widening the float seconds to doubles.
   */
  private fun spans(spans: List<Triple<String, Float, Float>>) = Arguments.createArray().also { a ->
    spans.forEach { (t, s, e) -> a.pushMap(Arguments.createMap().apply { putString("token", t); putDouble("start", s.toDouble()); putDouble("end", e.toDouble()) }) }
  }

  private fun engineInfo(modelType: String, rate: Int) = Arguments.createMap().apply { putString("modelType", modelType); putInt("sampleRate", rate) }

  /**
   * An exception from emitting is swallowed, so it never rejects the call nor breaks a loop that
   * emits, such as streamed synthesis or the microphone thread.
   */
  private fun emit(name: String, data: WritableMap) = try { ctx.emitDeviceEvent(name, data) } catch (_: Exception) {}

  /** Han characters one by one, other runs of non-space characters as words. */
  private fun tokens(text: String) = Regex("\\p{IsHan}|[^\\s\\p{IsHan}]+").findAll(text).map { it.value }.toList()

  /**
   * Resolves loaded true with the library's version string; reaching the block means
   * SherpaOnnx.VERSION could be read.
   */
  override fun testSherpaInit(promise: Promise) = settle(promise, E_ENGINE) {
    Arguments.createMap().apply { putBoolean("loaded", true); putString("version", SherpaOnnx.VERSION) }
  }

  // ---- text to speech ----

  override fun initializeTts(instanceId: String, modelDir: String, modelType: String, numThreads: Double, debug: Boolean, noiseScale: Double?, noiseScaleW: Double?, lengthScale: Double?, ruleFsts: String?, ruleFars: String?, maxNumSentences: Double?, silenceScale: Double?, provider: String?, promise: Promise) = bg(promise, E_TTS) {
    val dir = File(modelDir)
    // The folder's own name is the detection hint; a modelType of "auto" or blank falls back to
    // detection from the file names, and an unrecognized folder rejects with E_TTS.
    val d = ModelDetect.tts(ModelDetect.names(dir), dir.name, modelType) ?: throw Fail(E_TTS, "认不出这个语音合成模型：$modelDir")
    // The stored default speed is the reciprocal of lengthScale: 2.0 gives 0.5, 0.8 gives 1.25,
    // absent gives 1.0.
    val engine = OfflineTts(d.modelType)
    // A longer length scale is slower speech.
    tts[instanceId] = Tts(engine, 1f / (lengthScale ?: 1.0).toFloat())
    // Resolves the detected or requested type with the engine's own sample rate and speaker count.
    engineInfo(d.modelType, engine.sampleRate).apply { putInt("numSpeakers", engine.numSpeakers) }
  }

  /**
   * Per-call options override the instance: options.speed replaces the stored speed and
   * options.sid picks the speaker, 0 when absent; pitch always comes from the instance.
   */
  private fun synth(t: Tts, text: String, options: ReadableMap?): FloatArray {
    val speed = options.num("speed")?.toFloat() ?: t.speed
    // Volume scales the returned samples in place and clamps them to -1..1: at volume 2 a sample
    // of 0.7 becomes 1.0; at exactly 1 the loop is skipped.
    return t.engine.generate(text, options.num("sid")?.toInt() ?: 0, speed, t.pitch).also { s ->
      if (t.volume != 1f) for (i in s.indices) s[i] = (s[i] * t.volume).coerceIn(-1f, 1f)
    }
  }

  override fun generateTts(instanceId: String, text: String, options: ReadableMap, promise: Promise) = bg(promise, E_TTS) {
    val t = of(tts, instanceId, E_TTS)
    audio(synth(t, text, options), t.engine.sampleRate)
  }

  override fun generateTtsWithTimestamps(instanceId: String, text: String, options: ReadableMap, promise: Promise) = bg(promise, E_TTS) {
    val t = of(tts, instanceId, E_TTS)
    val s = synth(t, text, options)
    // The timestamps come from aligning the synthesized samples, at the engine's rate, against the
    // text's tokens: "你好 world!" gives 你, 好 and world!.
    audio(s, t.engine.sampleRate).apply { putArray("timestamps", spans(CtcAligner.align(s, t.engine.sampleRate, tokens(text)))) }
  }

  /** Speaks [text] sentence by sentence, one chunk event each, then the end event. */
  override fun generateTtsStream(instanceId: String, jobId: String, text: String, options: ReadableMap, promise: Promise) {
    // An unknown instance rejects right away on the calling thread, before any job flag is
    // registered or any event is sent.
    val t = tts[instanceId] ?: return promise.reject(E_TTS, "没有这个实例：$instanceId")
    // The flag is registered before the thread starts, so cancelTtsStream can find the job as soon
    // as this call returns.
    val cancelled = AtomicBoolean(false).also { ttsJobs[jobId] = it }
    bg(promise, E_TTS) {
      try {
        // The lookbehind splits after each 。！？；.!?; or newline and keeps the mark with its
        // sentence: "你好。再见!" gives "你好。" and "再见!"; blank pieces are dropped.
        for (sentence in text.split(Regex("(?<=[。！？；.!?;\\n])")).filter { it.isNotBlank() }) {
          // Checked before each sentence, so a cancel stops the job before its next synthesis.
          if (cancelled.get()) break
          val s = synth(t, sentence, options)
          // Checking again after synthesis keeps a sentence that finished after a cancel from
          // being emitted.
          if (cancelled.get()) break
          emit("TorreVexTtsStreamChunk", audio(s, t.engine.sampleRate).apply { putString("jobId", jobId) })
        }
      } finally {
        // The end event is sent even when synthesis throws, so listeners learn the job is over;
        // the promise then rejects through settle instead of resolving.
        ttsJobs.remove(jobId)
        emit("TorreVexTtsStreamEnd", Arguments.createMap().apply { putString("jobId", jobId); putBoolean("cancelled", cancelled.get()) })
      }
      // Reached when every sentence was handled or a cancel broke the loop; resolves the same
      // jobId and cancelled values as the end event.
      Arguments.createMap().apply { putString("jobId", jobId); putBoolean("cancelled", cancelled.get()) }
    }
  }

  override fun cancelTtsStream(jobId: String, promise: Promise) = settle(promise, E_TTS) {
    // true when the job was still running; false once it has finished or for an unknown jobId. The
    // job stops at its next check, not in the middle of a sentence.
    ttsJobs[jobId]?.let { it.set(true); true } ?: false
  }

  override fun getTtsSampleRate(instanceId: String, promise: Promise) = settle(promise, E_TTS) { of(tts, instanceId, E_TTS).engine.sampleRate }

  override fun getTtsNumSpeakers(instanceId: String, promise: Promise) = settle(promise, E_TTS) { of(tts, instanceId, E_TTS).engine.numSpeakers }

  override fun updateTtsParams(instanceId: String, speechRate: Double?, volume: Double?, pitch: Double?, promise: Promise) = settle(promise, E_TTS) {
    val t = of(tts, instanceId, E_TTS)
    // speechRate is stored as the speed itself, unlike initializeTts's lengthScale: 1.5 here means
    // speed 1.5, while lengthScale 1.5 meant about 0.67.
    speechRate?.let { t.speed = it.toFloat() }
    volume?.let { t.volume = it.toFloat() }
    pitch?.let { t.pitch = it.toFloat() }
    // Resolves all three current values, those left unchanged included.
    Arguments.createMap().apply { putDouble("speechRate", t.speed.toDouble()); putDouble("volume", t.volume.toDouble()); putDouble("pitch", t.pitch.toDouble()) }
  }

  /**
   * Resolves false when there was no such instance.
   */
  override fun unloadTts(instanceId: String, promise: Promise) = settle(promise, E_TTS) { tts.remove(instanceId) != null }

  // ---- PCM playback ----

  override fun startTtsPcmPlayer(instanceId: String, sampleRate: Double, numChannels: Double, promise: Promise) = settle(promise, E_PLAYER) {
    // Only exactly 2 channels gives stereo; any other count plays as mono.
    val mask = if (numChannels.toInt() == 2) AudioFormat.CHANNEL_OUT_STEREO else AudioFormat.CHANNEL_OUT_MONO
    val rate = sampleRate.toInt()
    val track = AudioTrack.Builder()
      .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
      .setAudioFormat(AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_FLOAT).setSampleRate(rate).setChannelMask(mask).build())
      .setBufferSizeInBytes(maxOf(AudioTrack.getMinBufferSize(rate, mask, AudioFormat.ENCODING_PCM_FLOAT), rate * 4 / 5))
      .setTransferMode(AudioTrack.MODE_STREAM).build()
    // A player already under this id is stopped and released, its errors ignored, so one id drives
    // one track.
    players.put(instanceId, track)?.let { old -> runCatching { old.stop(); old.release() } }
    // Playback starts now; writeTtsPcmChunk then feeds the stream.
    track.play()
    true
  }

  override fun writeTtsPcmChunk(instanceId: String, samples: ReadableArray, promise: Promise) = bg(promise, E_PLAYER) {
    val s = AudioIo.floats(samples)
    // The blocking write waits until the track has taken every sample, hence its own thread; the
    // promise resolves write's result, the count of floats written or a negative error code.
    of(players, instanceId, E_PLAYER).write(s, 0, s.size, AudioTrack.WRITE_BLOCKING)
  }

  override fun stopTtsPcmPlayer(instanceId: String, promise: Promise) = settle(promise, E_PLAYER) {
    // Errors from stop are ignored so release still runs; an unknown id resolves false.
    players.remove(instanceId)?.let { runCatching { it.stop() }; it.release(); true } ?: false
  }

  // ---- speech to text ----

  override fun initializeStt(instanceId: String, modelDir: String, preferInt8: Boolean?, modelType: String?, debug: Boolean?, hotwordsFile: String?, hotwordsScore: Double?, numThreads: Double?, provider: String?, ruleFsts: String?, ruleFars: String?, dither: Double?, modelOptions: ReadableMap?, modelingUnit: String?, bpeVocab: String?, promise: Promise) = bg(promise, E_STT) {
    val dir = File(modelDir)
    // preferInt8 chooses between int8 and plain model files; an explicit modelType other than
    // "auto" skips the guessing but still needs the files of its roles.
    val d = ModelDetect.stt(ModelDetect.names(dir), dir.name, preferInt8, modelType) ?: throw Fail(E_STT, "认不出这个语音识别模型：$modelDir")
    // modelOptions is merged after these entries, so a key present in both takes the modelOptions
    // value.
    val config = mutableMapOf<String, Any?>("hotwordsFile" to hotwordsFile, "hotwordsScore" to hotwordsScore, "numThreads" to numThreads,
      "provider" to provider, "dither" to dither, "modelingUnit" to modelingUnit, "bpeVocab" to bpeVocab)
    modelOptions?.let { config.putAll(it.toHashMap()) }
    val engine = OfflineRecognizer(d.modelType)
    stt[instanceId] = Stt(engine, config)
    engineInfo(d.modelType, engine.sampleRate)
  }

  private fun recognized(text: String) = Arguments.createMap().apply { putString("text", text) }

  override fun transcribeSamples(instanceId: String, samples: ReadableArray, sampleRate: Double, promise: Promise) = bg(promise, E_STT) {
    val s = of(stt, instanceId, E_STT)
    // Samples at any rate are resampled to the engine's rate before decoding, so callers pass
    // their own sampleRate.
    recognized(s.engine.decode(AudioIo.resample(Pcm(AudioIo.floats(samples), sampleRate.toInt()), s.engine.sampleRate)))
  }

  override fun transcribeFile(instanceId: String, filePath: String, promise: Promise) = bg(promise, E_STT) {
    val s = of(stt, instanceId, E_STT)
    // The file is decoded by AudioIo.read and resampled the same way.
    recognized(s.engine.decode(AudioIo.resample(AudioIo.read(ctx, filePath), s.engine.sampleRate)))
  }

  override fun setSttConfig(instanceId: String, config: ReadableMap, promise: Promise) = settle(promise, E_STT) {
    // Merges over the stored config, replacing keys that repeat.
    of(stt, instanceId, E_STT).config.putAll(config.toHashMap()); true
  }

  override fun unloadStt(instanceId: String, promise: Promise) = settle(promise, E_STT) { stt.remove(instanceId) != null }

  override fun initializeOnlineSttWithOptions(instanceId: String, options: ReadableMap, promise: Promise) = bg(promise, E_STT) {
    // modelDir is required; without it the call rejects with E_STT.
    val dir = File(options.str("modelDir") ?: throw Fail(E_STT, "没给模型目录"))
    // preferInt8 is passed only when present and non-null; otherwise null makes detection prefer a
    // plain model file over an int8 one.
    val d = ModelDetect.stt(ModelDetect.names(dir), dir.name, options.takeIf { it.hasKey("preferInt8") && !it.isNull("preferInt8") }?.getBoolean("preferInt8"), options.str("modelType"))
      ?: throw Fail(E_STT, "认不出这个语音识别模型：$dir")
    val engine = OnlineRecognizer(d.modelType)
    onlineStt[instanceId] = engine
    engineInfo(d.modelType, engine.sampleRate)
  }

  override fun createSttStream(instanceId: String, streamId: String, hotwords: String?, promise: Promise) = settle(promise, E_STT) {
    val r = of(onlineStt, instanceId, E_STT)
    // Stream ids are global rather than per instance: a streamId reused, under any instance,
    // replaces the earlier stream.
    streams[streamId] = SttStream(instanceId, r, r.createStream()); true
  }

  /**
   * Every chunk is resampled to the recognizer's rate before it reaches the stream.
   */
  private fun accept(st: SttStream, samples: ReadableArray, sampleRate: Double) =
    st.stream.acceptWaveform(AudioIo.resample(Pcm(AudioIo.floats(samples), sampleRate.toInt()), st.recognizer.sampleRate))

  override fun acceptSttWaveform(streamId: String, samples: ReadableArray, sampleRate: Double, promise: Promise) = settle(promise, E_STT) {
    accept(of(streams, streamId, E_STT), samples, sampleRate); true
  }

  /**
   * Runs on its own thread; the other single-step stream calls, apart from processSttAudioChunk,
   * run inline on the calling thread.
   */
  override fun decodeSttStream(streamId: String, promise: Promise) = bg(promise, E_STT) {
    of(streams, streamId, E_STT).let { it.recognizer.decode(it.stream) }; true
  }

  override fun resetSttStream(streamId: String, promise: Promise) = settle(promise, E_STT) {
    of(streams, streamId, E_STT).let { it.recognizer.reset(it.stream) }; true
  }

  override fun isSttStreamEndpoint(streamId: String, promise: Promise) = settle(promise, E_STT) {
    of(streams, streamId, E_STT).let { it.recognizer.isEndpoint(it.stream) }
  }

  override fun isSttStreamReady(streamId: String, promise: Promise) = settle(promise, E_STT) {
    of(streams, streamId, E_STT).let { it.recognizer.isReady(it.stream) }
  }

  override fun getSttStreamResult(streamId: String, promise: Promise) = settle(promise, E_STT) {
    recognized(of(streams, streamId, E_STT).let { it.recognizer.getResult(it.stream) })
  }

  override fun sttStreamInputFinished(streamId: String, promise: Promise) = settle(promise, E_STT) {
    of(streams, streamId, E_STT).stream.inputFinished(); true
  }

  /** Accepts a chunk, decodes when enough has come in, and resolves the text so far. */
  override fun processSttAudioChunk(streamId: String, samples: ReadableArray, sampleRate: Double, promise: Promise) = bg(promise, E_STT) {
    val st = of(streams, streamId, E_STT)
    accept(st, samples, sampleRate)
    // Decodes only when the stream has enough input; otherwise the text from the last decode comes
    // back unchanged.
    if (st.recognizer.isReady(st.stream)) st.recognizer.decode(st.stream)
    // isEndpoint is read after the decode, so it reflects this chunk.
    recognized(st.recognizer.getResult(st.stream)).apply { putBoolean("isEndpoint", st.recognizer.isEndpoint(st.stream)) }
  }

  override fun releaseSttStream(streamId: String, promise: Promise) = settle(promise, E_STT) {
    // Unlike the unload calls, an unknown streamId rejects instead of resolving false.
    streams.remove(streamId) ?: throw Fail(E_STT, "没有这个识别流：$streamId"); true
  }

  override fun unloadOnlineStt(instanceId: String, promise: Promise) = settle(promise, E_STT) {
    // Streams of this instance are dropped first so none is left pointing at a removed recognizer;
    // the result reports only whether the recognizer existed.
    streams.values.removeIf { it.instanceId == instanceId }
    onlineStt.remove(instanceId) != null
  }

  // ---- speech enhancement ----

  private fun denoiser(modelDir: String, modelPath: String?): Denoise {
    // A given modelPath wins when it names an existing file; otherwise the folder's first .onnx
    // file in sorted order is used.
    val d = ModelDetect.enhancement(File(modelDir), modelPath) ?: throw Fail(E_ENHANCE, "认不出这个语音增强模型：$modelDir")
    // The new instance starts with nothing pending and rate 16000.
    return Denoise(OfflineSpeechDenoiser(d.modelType))
  }

  override fun initializeEnhancement(instanceId: String, modelDir: String, modelPath: String?, numThreads: Double?, provider: String?, debug: Boolean?, promise: Promise) = bg(promise, E_ENHANCE) {
    // Stores under instanceId, replacing any earlier one, and resolves the engine's own type and
    // rate.
    denoiser(modelDir, modelPath).also { enhancers[instanceId] = it }.let { engineInfo(it.engine.modelType, it.engine.sampleRate) }
  }

  override fun enhanceSamples(instanceId: String, samples: ReadableArray, sampleRate: Double, promise: Promise) = bg(promise, E_ENHANCE) {
    // Samples reach the engine as given, without resampling, and come back labelled with the
    // caller's sampleRate, so they need to be at the engine's rate already.
    audio(of(enhancers, instanceId, E_ENHANCE).engine.run(AudioIo.floats(samples)), sampleRate.toInt())
  }

  /** Writes the enhanced audio as WAV to [outPath], or beside the input as *-enhanced.wav. */
  override fun enhanceFile(instanceId: String, inPath: String, outPath: String?, promise: Promise) = bg(promise, E_ENHANCE) {
    val e = of(enhancers, instanceId, E_ENHANCE)
    val p = AudioIo.read(ctx, inPath)
    val out = File(outPath ?: (inPath.removePrefix("file://").substringBeforeLast('.') + "-enhanced.wav"))
    // The WAV keeps the input file's sample rate.
    out.writeBytes(AudioIo.wav(e.engine.run(p.samples), p.sampleRate))
    out.absolutePath
  }

  override fun getEnhancementSampleRate(instanceId: String, promise: Promise) = settle(promise, E_ENHANCE) { of(enhancers, instanceId, E_ENHANCE).engine.sampleRate }

  override fun unloadEnhancement(instanceId: String, promise: Promise) = settle(promise, E_ENHANCE) { enhancers.remove(instanceId) != null }

  override fun initializeOnlineEnhancement(instanceId: String, modelDir: String, modelPath: String?, numThreads: Double?, provider: String?, debug: Boolean?, promise: Promise) = bg(promise, E_ENHANCE) {
    denoiser(modelDir, modelPath).also { onlineEnhancers[instanceId] = it }.let { engineInfo(it.engine.modelType, it.engine.sampleRate) }
  }

  /** Enhances whole tenth-of-a-second frames of what was fed; the rest waits for more or a flush. */
  override fun feedEnhancementSamples(instanceId: String, samples: ReadableArray, sampleRate: Double, promise: Promise) = settle(promise, E_ENHANCE) {
    val d = of(onlineEnhancers, instanceId, E_ENHANCE)
    // Locking the instance keeps feed, flush and reset from interleaving on pending and rate.
    synchronized(d) {
      // The latest feed's rate replaces the stored one; samples already pending are kept as they
      // were.
      d.rate = sampleRate.toInt()
      d.pending += AudioIo.floats(samples)
      // A frame is rate/10 samples: at 16000 Hz, 1000 pending plus 3000 fed is 4000, so 3200 run
      // and 800 wait. A rate below 10 makes the frame zero, the division throws and the call
      // rejects with E_ENHANCE.
      val ready = d.pending.size / (d.rate / 10) * (d.rate / 10)
      // With less than one frame pending, ready is 0 and the engine runs on an empty array.
      val out = d.engine.run(d.pending.copyOf(ready))
      d.pending = d.pending.copyOfRange(ready, d.pending.size)
      audio(out, d.rate)
    }
  }

  override fun flushOnlineEnhancement(instanceId: String, promise: Promise) = settle(promise, E_ENHANCE) {
    val d = of(onlineEnhancers, instanceId, E_ENHANCE)
    // Flush runs whatever remains, even less than a frame, then empties pending.
    synchronized(d) { audio(d.engine.run(d.pending), d.rate).also { d.pending = FloatArray(0) } }
  }

  override fun resetOnlineEnhancement(instanceId: String, promise: Promise) = settle(promise, E_ENHANCE) {
    // Drops pending samples without enhancing them.
    of(onlineEnhancers, instanceId, E_ENHANCE).let { synchronized(it) { it.pending = FloatArray(0) } }; true
  }

  override fun unloadOnlineEnhancement(instanceId: String, promise: Promise) = settle(promise, E_ENHANCE) { onlineEnhancers.remove(instanceId) != null }

  // ---- alignment ----

  override fun runCTCForcedAlignment(audioPath: String, text: String, modelDir: String, language: String, promise: Promise) = bg(promise, E_ALIGN) {
    // Detection only gates the call: it rejects when the folder has no .onnx model or no tokens
    // file, and the detected files are not passed on.
    ModelDetect.alignment(File(modelDir), null) ?: throw Fail(E_ALIGN, "认不出这个对齐模型：$modelDir")
    val p = AudioIo.read(ctx, audioPath)
    // The audio is aligned at its own rate, each Han character a token and other words whole.
    spans(CtcAligner.align(p.samples, p.sampleRate, tokens(text)))
  }

  // ---- models ----

  override fun detectSttModel(modelDir: String, preferInt8: Boolean?, modelType: String?, promise: Promise) = settle(promise, E_MODEL) {
    val dir = File(modelDir)
    // Speech-to-text and text-to-speech detection return bare file names, so inDir makes them
    // absolute inside the folder.
    ModelDetect.result(ModelDetect.inDir(ModelDetect.stt(ModelDetect.names(dir), dir.name, preferInt8, modelType), dir))
  }

  override fun detectTtsModel(modelDir: String, modelType: String?, promise: Promise) = settle(promise, E_MODEL) {
    val dir = File(modelDir)
    ModelDetect.result(ModelDetect.inDir(ModelDetect.tts(ModelDetect.names(dir), dir.name, modelType), dir))
  }

  override fun detectEnhancementModel(dir: String, modelPath: String?, promise: Promise) = settle(promise, E_MODEL) {
    // Enhancement and alignment detection already return absolute paths.
    ModelDetect.result(ModelDetect.enhancement(File(dir), modelPath))
  }

  override fun detectAlignmentModel(dir: String, modelPath: String?, promise: Promise) = settle(promise, E_MODEL) {
    ModelDetect.result(ModelDetect.alignment(File(dir), modelPath))
  }

  /** `{type: "asset" | "file" | "auto", path}` → an absolute folder; asset folders are copied out once. */
  override fun resolveModelPath(config: ReadableMap, promise: Promise) = bg(promise, E_MODEL) {
    val path = config.str("path") ?: throw Fail(E_MODEL, "没给模型路径")
    val file = File(path)
    // A missing type counts as auto. Auto takes an existing absolute path first, then an asset
    // folder with entries; a relative path that exists on disk is not used, so "models/x" is
    // looked up among the assets.
    when (config.str("type") ?: "auto") {
      "file" -> file.takeIf { it.exists() }?.absolutePath ?: throw Fail(E_MODEL, "模型目录不存在：$path")
      "asset" -> ModelDetect.copyAssetDir(ctx, path).absolutePath
      else -> if (file.isAbsolute && file.exists()) file.absolutePath
        else if (!ctx.assets.list(path).isNullOrEmpty()) ModelDetect.copyAssetDir(ctx, path).absolutePath
        else throw Fail(E_MODEL, "找不到模型：$path")
    }
  }

  private fun listed(path: String, name: String, d: Detected?) = Arguments.createMap().apply {
    // Undetected folders are still listed, with kind "unknown" and modelType null.
    putString("path", path); putString("name", name); putString("kind", d?.kind ?: "unknown"); putString("modelType", d?.modelType)
  }

  /** The model folders under the app's assets/models. */
  override fun listAssetModels(promise: Promise) = settle(promise, E_MODEL) {
    Arguments.createArray().also { a ->
      for (name in ctx.assets.list("models").orEmpty()) {
        val names = ctx.assets.list("models/$name").orEmpty().toList()
        // Entries with nothing beneath them are skipped; each folder is tried as speech to text
        // first, then text to speech, with its name as the hint.
        if (names.isNotEmpty()) a.pushMap(listed("models/$name", name, ModelDetect.any(names, name)))
      }
    }
  }

  /** The folders under [rootPath] (all levels when [recursive]) that hold .onnx models. */
  override fun listModelsAtPath(rootPath: String, recursive: Boolean, promise: Promise) = bg(promise, E_MODEL) {
    val root = File(rootPath)
    // Recursive listing walks every level but leaves out the root itself; otherwise only direct
    // subfolders count. A missing or unreadable root gives an empty list.
    val dirs = if (recursive) root.walkTopDown().filter { it.isDirectory && it != root }.toList() else root.listFiles()?.filter { it.isDirectory }.orEmpty()
    Arguments.createArray().also { a ->
      for (dir in dirs.sortedBy { it.path }) {
        val names = ModelDetect.names(dir)
        // Only folders holding an .onnx file directly are listed.
        if (names.any { it.endsWith(".onnx") }) a.pushMap(listed(dir.absolutePath, dir.name, ModelDetect.any(names, dir.name)))
      }
    }
  }

  /** Asset paths under [relativeDir] (all levels) of .tar.bz2, .tar.gz and .zip archives. */
  override fun listBundledArchiveAssetPaths(relativeDir: String, promise: Promise) = settle(promise, E_MODEL) {
    val out = Arguments.createArray()
    fun walk(path: String) {
      val kids = ctx.assets.list(path).orEmpty()
      // An asset with no entries beneath it is treated as a file, and .tgz names count along with
      // the listed endings.
      if (kids.isEmpty() && Regex("\\.(tar\\.bz2|tar\\.gz|tgz|zip)$").containsMatchIn(path)) out.pushString(path)
      // At the root, where the path is empty, names are used as they are, with no leading slash.
      kids.forEach { walk(if (path.isEmpty()) it else "$path/$it") }
    }
    // Slashes are trimmed at both ends, so "/archives/" and "archives" walk the same folder.
    walk(relativeDir.trim('/'))
    out
  }

  override fun readAssetFileAsUtf8(filePath: String, promise: Promise) = bg(promise, E_MODEL) {
    // Reads the whole file into memory before decoding it as UTF-8.
    ctx.assets.open(filePath).use { String(it.readBytes(), Charsets.UTF_8) }
  }

  /** App-store asset packs are not delivered here, so there is no pack path. */
  override fun getAssetPackPath(packName: String, promise: Promise) = settle(promise, E_MODEL) { null }

  // ---- archives ----

  /** Unpacks under [key], the name that cancelExtraction takes; returns the files written. */
  private fun unpack(key: String, input: () -> java.io.InputStream, total: Long, target: File, strip: Double, sha: String?, format: String): Int {
    val cancelled = AtomicBoolean(false)
    // The flag is registered before the input is opened, so a cancel can land at any point of the
    // extraction; a second extraction under the same key replaces the first one's flag.
    extractions[key] = cancelled
    try {
      // input is opened inside the try, so the flag is removed even when opening fails.
      return Archives.extract(input(), total, format, target, strip.toInt(), sha, { cancelled.get() }) { bytes, all ->
        emit("TorreVexExtractProgress", Arguments.createMap().apply {
          putString("filePath", key); putDouble("bytes", bytes.toDouble()); putDouble("total", all.toDouble())
          // Percent is capped at 100 and is 0 when the total is unknown: 50 of 200 bytes gives
          // 25.0.
          putDouble("percent", if (all > 0) minOf(100.0, bytes * 100.0 / all) else 0.0)
        })
      }
    } finally {
      // Once removed, a later cancelExtraction on this key resolves false.
      extractions.remove(key)
    }
  }

  private fun extractResult(target: File, files: Int, skipped: Boolean) = Arguments.createMap().apply {
    putString("path", target.absolutePath); putInt("files", files); putBoolean("skipped", skipped)
  }

  override fun extractArchive(filePath: String, modelDir: String, force: Boolean, strip: Double, type: String, verboseLogs: Boolean?, expectedSha256: String?, archiveFormat: String?, promise: Promise) = bg(promise, E_ARCHIVE) {
    val target = File(modelDir)
    // Without force, a target that already has entries is left alone and the call resolves files
    // 0, skipped true.
    if (!force && ModelDetect.names(target).isNotEmpty()) return@bg extractResult(target, 0, true)
    val src = File(filePath.removePrefix("file://"))
    if (!src.isFile) throw Fail(E_ARCHIVE, "压缩包不存在：$filePath")
    // The file's length is the progress total.
    extractResult(target, unpack(filePath, { src.inputStream() }, src.length(), target, strip, expectedSha256, Archives.formatOf(src.name, archiveFormat)), false)
  }

  override fun extractArchiveFromAsset(assetRelativePath: String, targetRoot: String, force: Boolean, strip: Double, type: String, verboseLogs: Boolean?, expectedSha256: String?, archiveFormat: String?, promise: Promise) = bg(promise, E_ARCHIVE) {
    val target = File(targetRoot)
    if (!force && ModelDetect.names(target).isNotEmpty()) return@bg extractResult(target, 0, true)
    // An asset stream's length is not known here, so the total is 0 and percent stays 0.
    extractResult(target, unpack(assetRelativePath, { ctx.assets.open(assetRelativePath) }, 0L, target, strip, expectedSha256, Archives.formatOf(assetRelativePath, archiveFormat)), false)
  }

  override fun cancelExtraction(filePath: String, promise: Promise) = settle(promise, E_ARCHIVE) {
    // true when an extraction under that exact path was running.
    extractions[filePath]?.let { it.set(true); true } ?: false
  }

  // ---- audio files ----

  override fun convertAudioToWav16k(srcUri: String, dstPath: String, promise: Promise) = bg(promise, E_AUDIO) {
    // Any input is resampled to 16000 Hz before it is written as WAV; unlike saveTtsAudioToFile,
    // the destination's folder is not created here.
    File(dstPath).writeBytes(AudioIo.wav(AudioIo.resample(AudioIo.read(ctx, srcUri), 16000), 16000)); dstPath
  }

  override fun convertAudioToFormat(inputPath: String, outputPath: String, format: String, bitrateKbps: Double?, promise: Promise) = bg(promise, E_AUDIO) {
    // The bitrate defaults to 128 kbps when absent.
    AudioIo.write(AudioIo.read(ctx, inputPath), outputPath, format, bitrateKbps?.toInt() ?: 128); outputPath
  }

  override fun decodeAudioFileToFloatSamples(audioPath: String, maxDurationSeconds: Double?, promise: Promise) = bg(promise, E_AUDIO) {
    val p = AudioIo.read(ctx, audioPath)
    // The cap is seconds times rate, truncated: 2.5 s at 16000 Hz keeps 40000 samples; a file
    // shorter than the cap comes back whole.
    val cap = maxDurationSeconds?.let { (it * p.sampleRate).toInt() } ?: p.samples.size
    audio(p.samples.copyOf(minOf(cap, p.samples.size)), p.sampleRate)
  }

  override fun saveTtsAudioToFile(samples: ReadableArray, sampleRate: Double, destPath: String, promise: Promise) = bg(promise, E_AUDIO) {
    // Parent folders are created before writing.
    File(destPath).apply { parentFile?.mkdirs() }.writeBytes(AudioIo.wav(AudioIo.floats(samples), sampleRate.toInt())); destPath
  }

  override fun saveTtsAudioToContentUri(samples: ReadableArray, sampleRate: Double, contentUri: String, displayName: String, promise: Promise) = bg(promise, E_AUDIO) {
    AudioIo.openOut(ctx, contentUri).use { it.write(AudioIo.wav(AudioIo.floats(samples), sampleRate.toInt())) }; contentUri
  }

  /**
   * Both streams are closed by use, even when the copy fails.
   */
  private fun copy(from: String, toUri: String): String {
    AudioIo.open(ctx, from).use { i -> AudioIo.openOut(ctx, toUri).use { i.copyTo(it) } }
    return toUri
  }

  override fun saveTtsTextToContentUri(srcFilePath: String, contentUri: String, mimeType: String, displayName: String, promise: Promise) = bg(promise, E_AUDIO) { copy(srcFilePath, contentUri) }

  override fun copyFileToContentUri(srcPath: String, contentUri: String, title: String, mimeType: String, promise: Promise) = bg(promise, E_AUDIO) { copy(srcPath, contentUri) }

  override fun copyTtsContentUriToCache(contentUri: String, fileName: String, promise: Promise) = bg(promise, E_AUDIO) {
    // Only the part after the last '/' is kept, so "a/b.wav" is written as b.wav directly in the
    // cache folder, replacing a file of that name.
    val out = File(ctx.cacheDir, fileName.substringAfterLast('/'))
    AudioIo.open(ctx, contentUri).use { i -> out.outputStream().use { i.copyTo(it) } }
    out.absolutePath
  }

  /** Opens the system share sheet for the file through the app's FileProvider. */
  override fun shareTtsAudio(filePath: String, mimeType: String, promise: Promise) = settle(promise, E_AUDIO) {
    // The authority must match a FileProvider declared for the package; getUriForFile throws for a
    // file outside that provider's paths, which rejects the call.
    val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", File(filePath.removePrefix("file://")))
    val send = Intent(Intent.ACTION_SEND).setType(mimeType).putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    val chooser = Intent.createChooser(send, null)
    // Without a current activity the chooser starts from the app context, which Android allows
    // only with FLAG_ACTIVITY_NEW_TASK.
    ctx.currentActivity?.startActivity(chooser) ?: ctx.startActivity(chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    true
  }

  override fun computeFileSha256(uri: String, promise: Promise) = bg(promise, E_AUDIO) { AudioIo.sha256(AudioIo.open(ctx, uri)) }

  // ---- live microphone ----

  /** `{sampleRate?}` (16000 when absent): emits TorreVexPcmLiveStream every tenth of a second. */
  override fun startPcmLiveStream(config: ReadableMap, promise: Promise) = settle(promise, E_LIVE) {
    // Only one microphone stream runs at a time.
    if (live != null) throw Fail(E_LIVE, "已经在录了")
    val rate = config.num("sampleRate")?.toInt() ?: 16000
    // A chunk is a tenth of a second: 1600 samples at 16000 Hz.
    val chunk = rate / 10
    val min = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
    // A non-positive minimum means the platform does not take this rate and format.
    if (min <= 0) throw Fail(E_LIVE, "麦克风没启动起来")
    // The size is in bytes: chunk*4 is two chunks of 16-bit samples, 6400 bytes at 16000 Hz,
    // unless the platform minimum is larger.
    val rec = AudioRecord(MediaRecorder.AudioSource.MIC, rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, maxOf(min, chunk * 4))
    // A recorder that did not initialize is released at once before rejecting.
    if (rec.state != AudioRecord.STATE_INITIALIZED) { rec.release(); throw Fail(E_LIVE, "麦克风没启动起来") }
    rec.startRecording()
    // The flag is set before the thread starts so the loop's first check passes.
    liveRunning = true
    live = Thread {
      val buf = ShortArray(chunk)
      try {
        while (liveRunning) {
          val n = rec.read(buf, 0, buf.size)
          // A negative read is an error code and ends the loop.
          if (n < 0) break
          // 16-bit samples are divided by 32768: -32768 becomes -1.0 and 16384 becomes 0.5; a
          // short read sends only the samples that arrived.
          if (n > 0) emit("TorreVexPcmLiveStream", audio(FloatArray(n) { buf[it] / 32768f }, rate))
        }
      } finally {
        // The recorder is stopped and released on the recording thread itself, whatever ended the
        // loop.
        runCatching { rec.stop() }; rec.release()
      }
    }.apply { isDaemon = true; start() }
    true
  }

  override fun stopPcmLiveStream(promise: Promise) = settle(promise, E_LIVE) {
    // false when nothing is recording.
    val t = live ?: return@settle false
    liveRunning = false
    // Waits at most a second for the loop to end; live is cleared either way, so a new start is
    // accepted.
    t.join(1000)
    live = null
    true
  }

  // ---- accelerators ----

  private fun support(provider: String, device: Boolean) = Arguments.createMap().apply {
    // compiled means the provider is in the library's provider list; canUse needs both that and
    // device support.
    val compiled = provider in SherpaOnnx.providers
    putString("provider", provider); putBoolean("compiled", compiled); putBoolean("deviceSupported", device); putBoolean("canUse", compiled && device)
  }

  /**
   * SOC_MANUFACTURER and SOC_MODEL exist only from Android 12 (API 31), so older devices give
   * null; the maker check ignores case.
   */
  private fun qnnSoc(): String? =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && Build.SOC_MANUFACTURER.lowercase().let { it == "qti" || it.contains("qualcomm") }) Build.SOC_MODEL else null

  /**
   * NNAPI counts as supported from Android 8.1 (API 27) on.
   */
  override fun getNnapiSupport(modelPath: String?, promise: Promise) = settle(promise, E_ENGINE) { support("nnapi", Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) }

  /**
   * XNNPACK needs nothing from the device, so only compiled decides canUse.
   */
  override fun getXnnpackSupport(modelPath: String?, promise: Promise) = settle(promise, E_ENGINE) { support("xnnpack", true) }

  /**
   * QNN needs a Qualcomm SoC as qnnSoc reports it.
   */
  override fun getQnnSupport(modelPath: String?, promise: Promise) = settle(promise, E_ENGINE) { support("qnn", qnnSoc() != null) }

  /** Core ML is Apple's; no Android device has it. */
  override fun getCoreMlSupport(modelPath: String?, promise: Promise) = settle(promise, E_ENGINE) { support("coreml", false) }

  override fun getAvailableProviders(promise: Promise) = settle(promise, E_ENGINE) {
    Arguments.createArray().also { a -> SherpaOnnx.providers.forEach { a.pushString(it) } }
  }

  /**
   * null on devices that are not Qualcomm or are older than Android 12.
   */
  override fun getDeviceQnnSoc(promise: Promise) = settle(promise, E_ENGINE) { qnnSoc() }

  override fun invalidate() {
    // Clearing the flag lets the recording loop end and release the microphone; the thread is not
    // waited for here.
    liveRunning = false
    // Each track is stopped and released with its errors ignored, so one failure does not skip the
    // rest.
    players.values.forEach { runCatching { it.stop(); it.release() } }
    players.clear()
    // Set flags make running syntheses and extractions stop at their next check; each job removes
    // its own entry.
    ttsJobs.values.forEach { it.set(true) }
    extractions.values.forEach { it.set(true) }
    super.invalidate()
  }

  private companion object {
    /**
     * Each area rejects with its own code; E_CANCELLED comes only from a CancellationException
     * reaching settle.
     */
    const val E_ENGINE = "E_ENGINE"
    const val E_TTS = "E_TTS"
    const val E_STT = "E_STT"
    const val E_ENHANCE = "E_ENHANCE"
    const val E_ALIGN = "E_ALIGN"
    const val E_MODEL = "E_MODEL"
    const val E_ARCHIVE = "E_ARCHIVE"
    const val E_CANCELLED = "E_CANCELLED"
    const val E_AUDIO = "E_AUDIO"
    const val E_PLAYER = "E_PLAYER"
    const val E_LIVE = "E_LIVE"
  }
}
