/*
 * Points OtaFetcher at a local server through the obtarix.ota.base system property, set before the
 * phone boots. publishAndFetch publishes version.json and the bundle, starts an async check, polls
 * for up to ten seconds until the server logs one more request for the given path, then waits 200
 * ms more for the fetcher to act on the reply. Tests check that a valid newer bundle is saved as
 * pending and that applyNow schedules a restart, and that a wrong digest, a too-high minAppVersion
 * or a zero rollout install nothing.
 */
package com.obtarix.ota

import android.app.AlarmManager
import android.content.Context
import com.obtarix.LocalServer
import com.obtarix.call
import com.obtarix.host.Phone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OtaModuleTest {
  private val server = LocalServer()
  private val bundle = "console.log('v2')".toByteArray()

  init {
    System.setProperty("obtarix.ota.base", server.base + "/ota")
    Phone.boot()
  }

  /**
   * Clearing the property keeps the local address from reaching later tests.
   */
  @After fun stop() { server.close(); System.clearProperty("obtarix.ota.base") }

  /** Publishes [json] as version.json, fetches, and waits until the fetcher has asked for [last]. */
  private fun publishAndFetch(json: String, last: String) {
    server.files["/ota/version.json"] = json.toByteArray()
    server.files["/ota/b/2.bundle"] = bundle
    val asked = server.requests.count { it == last }
    OtaFetcher.checkAndFetchAsync(Phone.app)
    val end = System.currentTimeMillis() + 10_000
    // On timeout the loop just ends; the asserts that follow report the failure.
    while (server.requests.count { it == last } == asked && System.currentTimeMillis() < end) Thread.sleep(10)
    Thread.sleep(200)
  }

  /**
   * extra is spliced as raw JSON after the path field.
   */
  private fun meta(extra: String = "", sha: String = OtaBundle.sha256(bundle)) =
    """{"version":"20261201-vA","sha256":"$sha","path":"b/2.bundle"$extra}"""

  @Test
  fun aNewerCheckedBundleIsInstalledForTheNextStart() {
    // With nothing downloaded, applyNow is refused with E_OTA_NONE.
    assertEquals("E_OTA_NONE", call("Ota.applyNow").code)
    assertEquals("20261114-vL", call("Ota.builtinVersion").value)
    publishAndFetch(meta(), "/ota/b/2.bundle")
    val end = System.currentTimeMillis() + 10_000
    // The file is written after the request is logged, so the test waits for the path itself.
    while (OtaBundle.pathOrNull(Phone.app) == null && System.currentTimeMillis() < end) Thread.sleep(10)
    assertEquals("20261201-vA", call("Ota.pendingVersion").value)
    assertEquals(bundle.toList(), java.io.File(OtaBundle.pathOrNull(Phone.app)!!).readBytes().toList())

    assertEquals(true, call("Ota.applyNow").value)
    val am = shadowOf(Phone.app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    // applyNow sets an alarm whose PendingIntent targets this app's own package.
    assertEquals(Phone.app.packageName, shadowOf(am.scheduledAlarms.single().operation).savedIntent.component!!.packageName)
  }

  @Test
  fun aWrongDigestAnAppTooOldAndAZeroRolloutInstallNothing() {
    // The bundle is fetched but its digest fails, so nothing is installed.
    publishAndFetch(meta(sha = "0".repeat(64)), "/ota/b/2.bundle")
    // The app's version is too low for this bundle, so only version.json is fetched; the wait is
    // on that request.
    publishAndFetch(meta(""","minAppVersion":43"""), "/ota/version.json")
    publishAndFetch(meta(""","rollout":0"""), "/ota/version.json")
    // Only the wrong-digest case fetched the bundle; the other two stopped at version.json.
    assertEquals(1, server.requests.count { it == "/ota/b/2.bundle" })
    assertNull(OtaBundle.pathOrNull(Phone.app))
    assertNull(call("Ota.pendingVersion").value)
  }
}
