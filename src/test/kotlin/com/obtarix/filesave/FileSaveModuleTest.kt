/*
 * Exercises FileSave.save, which asks the user for a destination with ACTION_CREATE_DOCUMENT and
 * copies a local file there. The tests answer the started activity through the shadow activity and
 * then wait up to five seconds for the bridge answer. The source file with its CSV text is written
 * anew for each test when the class is built.
 */
package com.obtarix.filesave

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.obtarix.call
import com.obtarix.host.Phone
import com.obtarix.send
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FileSaveModuleTest {
  private val activity = shadowOf(Phone.boot().get())
  private val src = File(Phone.app.cacheDir, "report.csv").apply { writeText("日期,金额\n") }

  @Test
  fun savesTheFileWhereTheUserChose() {
    val dst = File(Phone.app.filesDir, "chosen.csv")
    // The arguments are the source path, the suggested title and the MIME type, which the checks
    // below find on the intent.
    val answer = send("FileSave.save", src.path, "账单.csv", "text/csv")
    val started = activity.nextStartedActivityForResult
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, started.intent.action)
    assertEquals("账单.csv", started.intent.getStringExtra(Intent.EXTRA_TITLE))
    assertEquals("text/csv", started.intent.type)
    // The destination Uri comes back as the result data; the module writes the source bytes to it.
    activity.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(dst)))
    answer.await(5_000)
    // The answer resolves to the destination Uri string; the message shows the whole answer if it
    // does not.
    assertEquals(answer.toString(), Uri.fromFile(dst).toString(), answer.value)
    assertEquals("日期,金额\n", dst.readText())
  }

  @Test
  fun missingSourceCancelAndBusyReject() {
    // A missing source is rejected before any picker starts, as the null check after it shows.
    assertEquals("E_FILE_NO_FILE", call("FileSave.save", "/no/such.csv", "a.csv", "text/csv").code)
    assertNull(activity.nextStartedActivityForResult)
    val answer = send("FileSave.save", "file://" + src.path, "a.csv", "text/csv")
    // While the first save waits for the user, another is refused with E_FILE_BUSY.
    assertEquals("E_FILE_BUSY", call("FileSave.save", src.path, "b.csv", "text/csv").code)
    // A canceled picker settles the pending save with E_FILE_CANCELED.
    activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
    answer.await(5_000)
    assertEquals("E_FILE_CANCELED", answer.code)
  }
}
