package com.obtarix.picker

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.obtarix.call
import com.obtarix.host.Phone
import com.obtarix.json
import com.obtarix.send
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MediaPickerModuleTest {
  private val controller = Phone.boot()
  private val activity = shadowOf(controller.get())

  private fun pickAndAnswer(resultCode: Int, data: Intent?) = send("MediaPicker.pickImage").also {
    val started = activity.nextStartedActivityForResult
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.action)
    assertEquals("image/*", started.intent.type)
    activity.receiveResult(started.intent, resultCode, data)
    it.await(5_000)
  }

  @Test
  fun picksAnImageIntoTheCache() {
    val src = File(Phone.app.filesDir, "shot.png").apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }
    val r = pickAndAnswer(Activity.RESULT_OK, Intent().setData(Uri.fromFile(src))).json
    assertEquals("shot.png", r.getString("name"))
    assertEquals(4, r.getInt("size"))
    val copy = File(r.getString("path"))
    // The copy is placed directly in the cache dir.
    assertEquals(Phone.app.cacheDir, copy.parentFile)
    assertEquals(listOf<Byte>(1, 2, 3, 4), copy.readBytes().toList())
  }

  @Test
  fun cancelBusyMissingFileAndNoActivityReject() {
    assertEquals("E_PICK_CANCELED", pickAndAnswer(Activity.RESULT_CANCELED, null).code)
    val missing = Intent().setData(Uri.fromFile(File(Phone.app.filesDir, "gone.png")))
    // An OK result pointing at a missing file is refused with E_PICK_FAILED.
    assertEquals("E_PICK_FAILED", pickAndAnswer(Activity.RESULT_OK, missing).code)
    // This pick is left open so the next one meets the busy state.
    send("MediaPicker.pickImage")
    assertEquals("E_PICK_BUSY", call("MediaPicker.pickImage").code)
    controller.pause().stop().destroy()
    // The host restarts with no activity attached, so the pick is refused with E_PICK_NO_ACTIVITY.
    Phone.host.destroy(); Phone.host.start()
    assertEquals("E_PICK_NO_ACTIVITY", call("MediaPicker.pickImage").code)
  }
}
