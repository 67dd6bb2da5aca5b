/*
 * Checks that FeedbackSound.play, asked for a sound whose resource is still loading, holds the
 * request and plays it once the SoundPool reports the load, and that later plays go straight
 * through. The test reaches the module's SoundPool through the backing field of its by-lazy
 * property pool, so renaming that property breaks this test.
 */
package com.obtarix.feedback

import android.media.SoundPool
import com.obtarix.R
import com.obtarix.call
import com.obtarix.host.Phone
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class FeedbackSoundModuleTest {
  @Test
  fun aSoundAskedForWhileLoadingPlaysOnceLoaded() {
    Phone.boot()
    val pool = ReflectionHelpers.getField<Lazy<SoundPool>>(Phone.host.module("FeedbackSound"), "pool\$delegate").value
    val sounds = shadowOf(pool)
    call("FeedbackSound.play", "income")
    // Nothing plays before the load is reported.
    assertEquals(0, sounds.getResourcePlaybacks(R.raw.feedback_income).size)
    sounds.notifyResourceLoaded(R.raw.feedback_income, true)
    assertEquals(1, sounds.getResourcePlaybacks(R.raw.feedback_income).size)
    call("FeedbackSound.play", "income")
    call("FeedbackSound.play", "applause")
    // The second income play adds one playback; the applause call is counted under its own
    // resource, not this one.
    assertEquals(2, sounds.getResourcePlaybacks(R.raw.feedback_income).size)
  }
}
