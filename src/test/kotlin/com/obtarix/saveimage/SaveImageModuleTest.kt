/*
 * SaveImage.saveImage copies a file into MediaStore and returns the new content Uri. The test
 * reads the bytes back through that Uri and checks that IS_PENDING is 0, so the entry is released
 * once written. An empty path and a missing file are refused with E_SAVE_NO_FILE.
 */
package com.obtarix.saveimage

import android.net.Uri
import android.provider.MediaStore
import com.obtarix.call
import com.obtarix.host.Phone
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SaveImageModuleTest {
  @Test
  fun copiesTheImageIntoTheGalleryAndReleasesIt() {
    Phone.boot()
    val png = File(Phone.app.cacheDir, "card.png").apply { writeBytes(byteArrayOf(-119, 80, 78, 71, 1, 2, 3)) }
    val uri = Uri.parse(call("SaveImage.saveImage", "file://" + png.path).value as String)
    val resolver = Phone.app.contentResolver
    assertEquals(png.readBytes().toList(), resolver.openInputStream(uri)!!.use { it.readBytes() }.toList())
    resolver.query(uri, arrayOf(MediaStore.Images.Media.IS_PENDING), null, null, null)!!.use {
      it.moveToFirst()
      assertEquals(0, it.getInt(0))
    }
    assertEquals("E_SAVE_NO_FILE", call("SaveImage.saveImage", "").code)
    assertEquals("E_SAVE_NO_FILE", call("SaveImage.saveImage", png.path + ".gone").code)
  }
}
