/*
 * Gives JS two ways to produce speech audio: the system text-to-speech engine, and a MediaPlayer
 * streaming an http(s) URL. The engine is created in init, and its callback sets ready and langOk;
 * isAvailable and speak both depend on those flags, so they report false until that callback has
 * succeeded. speak stops the player, playUrl stops the engine, and stop silences both. The player
 * field holds at most one MediaPlayer, and stopPlayer releases it and clears the field. invalidate
 * shuts the engine down and clears ready.
 */
package com.obtarix.tts

import android.media.AudioAttributes
import android.media.MediaPlayer
import android.speech.tts.TextToSpeech
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.util.Locale

/**
 * Android system TTS plus URL audio playback, exposed to JS as DoudouTts
 * (speak / playUrl / stop).
 */
class TtsModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  private var tts: TextToSpeech? = null
  private var ready = false
  private var langOk = false
  private var player: MediaPlayer? = null

  init {
    try {
      tts = TextToSpeech(reactContext) { status ->
        ready = (status == TextToSpeech.SUCCESS)
        if (ready) {
          val r = tts?.setLanguage(Locale.SIMPLIFIED_CHINESE)
          langOk = !(r == TextToSpeech.LANG_MISSING_DATA ||
            r == TextToSpeech.LANG_NOT_SUPPORTED)
          tts?.setSpeechRate(1.0f)
        }
      }
    } catch (e: Exception) {
      ready = false
    }
  }

  override fun getName(): String = "DoudouTts"

  @ReactMethod
  fun isAvailable(promise: Promise) {
    promise.resolve(ready && langOk)
  }

  @ReactMethod
  fun speak(text: String, rate: Double, promise: Promise) {
    val engine = tts
    if (!ready || !langOk || engine == null) {
      promise.resolve(false)
      return
    }
    // Text is trimmed and cut to its first 500 characters, so whitespace-only input resolves false
    // without speaking.
    val clean = text.trim().take(500)
    if (clean.isEmpty()) {
      promise.resolve(false)
      return
    }
    try {
      stopPlayer()
      // The requested rate is clamped, so 2.0 becomes 1.5 and 0.2 becomes 0.5.
      engine.setSpeechRate(rate.toFloat().coerceIn(0.5f, 1.5f))
      val uid = "doudou-${System.currentTimeMillis()}"
      // QUEUE_FLUSH drops any utterance still queued; the uid tags this request with the current
      // millisecond.
      val queued = engine.speak(clean, TextToSpeech.QUEUE_FLUSH, null, uid)
      promise.resolve(queued == TextToSpeech.SUCCESS)
    } catch (e: Exception) {
      promise.resolve(false)
    }
  }

  // Play audio from an http(s) URL. Resolves true once the player is prepared
  // and starting, false if it fails.
  @ReactMethod
  fun playUrl(url: String, promise: Promise) {
    val u = url.trim()
    if (u.isEmpty() || (!u.startsWith("https://") && !u.startsWith("http://"))) {
      promise.resolve(false)
      return
    }
    // Lets the promise settle only once, whichever of prepared, error or a thrown exception comes
    // first.
    var settled = false
    try {
      stopPlayer()
      try { tts?.stop() } catch (_: Exception) {}
      val mp = MediaPlayer()
      // Stored at once, so stopPlayer releases it even if a setup step below throws.
      player = mp
      mp.setAudioAttributes(
        AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_MEDIA)
          .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
          .build()
      )
      mp.setDataSource(u)
      mp.setOnPreparedListener { p ->
        if (!settled) { settled = true; promise.resolve(true) }
        try { p.start() } catch (_: Exception) {}
      }
      mp.setOnCompletionListener { stopPlayer() }
      mp.setOnErrorListener { _, _, _ ->
        if (!settled) { settled = true; promise.resolve(false) }
        stopPlayer()
        // Returning true marks the error as handled, so MediaPlayer does not also invoke the
        // completion listener.
        true
      }
      mp.prepareAsync()
    } catch (e: Exception) {
      if (!settled) { promise.resolve(false) }
      stopPlayer()
    }
  }

  @ReactMethod
  fun stop(promise: Promise) {
    try { tts?.stop() } catch (_: Exception) {}
    stopPlayer()
    promise.resolve(true)
  }

  /**
   * Each step catches its own exception, so release still runs when stop throws, and the field is
   * always cleared.
   */
  private fun stopPlayer() {
    try { player?.stop() } catch (_: Exception) {}
    try { player?.release() } catch (_: Exception) {}
    player = null
  }

  override fun invalidate() {
    try {
      tts?.stop()
      tts?.shutdown()
    } catch (e: Exception) {
    }
    stopPlayer()
    tts = null
    ready = false
    super.invalidate()
  }
}
