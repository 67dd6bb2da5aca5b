/*
 * Tests the text-to-speech bridge against Robolectric's TextToSpeech and MediaPlayer shadows.
 * speak reports false until the engine's init listener has fired with Simplified Chinese
 * available; after that it trims its text and passes a rate along. playUrl resolves true for a
 * stream that prepares, and false for one that errors, one that throws on open, or a file URL.
 */
package com.obtarix.tts

import android.os.Bundle
import android.speech.tts.TextToSpeech
import com.obtarix.call
import com.obtarix.host.Phone
import com.obtarix.send
import java.io.IOException
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class TtsModuleTest {
  /**
   * Booting in init creates the module's TextToSpeech, which the test then fetches as the last
   * shadowed instance.
   */
  init { Phone.boot() }

  @Test
  fun speaksTrimmedChineseOnceTheEngineIsReady() {
    val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
    assertEquals(false, call("DoudouTts.speak", "记一笔", 1.0).value)
    ShadowTextToSpeech.addLanguageAvailability(Locale.SIMPLIFIED_CHINESE)
    // The engine becomes ready only once the init listener is fired by hand with SUCCESS. The
    // language is registered first so that Simplified Chinese counts as available.
    shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
    assertEquals(true, call("DoudouTts.isAvailable").value)
    assertEquals(true, call("DoudouTts.speak", "  今天花了 36 元  ", 3.0).value)
    assertEquals("今天花了 36 元", shadowOf(tts).lastSpokenText)
    // A bridge speed of 3.0 reaches the engine as rate 150, read from the private params bundle of
    // the instance.
    assertEquals(150, ReflectionHelpers.getField<Bundle>(tts, "mParams").getInt("rate"))
    assertEquals(false, call("DoudouTts.speak", "   ", 1.0).value)
    assertEquals(true, call("DoudouTts.stop").value)
  }

  @Test
  fun playUrlResolvesWhenPreparedAndFalseOtherwise() {
    val good = "https://cdn.example/voice/hi.mp3"
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(good), ShadowMediaPlayer.MediaInfo(1000, 0))
    assertEquals(true, call("DoudouTts.playUrl", good).value)
    // A stream that never gets ready and then fails, as a dead server does.
    val broken = "http://cdn.example/voice/broken.mp3"
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(broken), ShadowMediaPlayer.MediaInfo(1000, -1))
    var player: ShadowMediaPlayer? = null
    ShadowMediaPlayer.setCreateListener { _, shadow -> player = shadow }
    val answer = send("DoudouTts.playUrl", broken)
    player!!.invokeErrorListener(1, -1004)
    assertEquals(false, answer.value)
    val gone = "https://cdn.example/voice/gone.mp3"
    ShadowMediaPlayer.addException(DataSource.toDataSource(gone), IOException("404"))
    assertEquals(false, call("DoudouTts.playUrl", gone).value)
    // A file URL also yields false.
    assertEquals(false, call("DoudouTts.playUrl", "file:///sdcard/a.mp3").value)
  }
}
