/*
 * Checks the telemetry bridge against Robolectric shadows. Counters in TelemetryState must come
 * back through getMetrics, and frame-metric callbacks and the activity lifecycle must move those
 * counters. The network type must follow the active network's transports, and exit records must be
 * filtered down to a crash kind and an ANR kind.
 */
package com.obtarix.telemetry

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Process
import android.os.SystemClock
import android.view.FrameMetrics
import com.obtarix.MainActivity
import com.obtarix.call
import com.obtarix.host.Phone
import com.obtarix.json
import java.time.Duration
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.FrameMetricsBuilder
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class TelemetryModuleTest {
  /**
   * Each test instance gets its own controller, whose window receives frame metrics and whose
   * pause and resume mark the visible periods.
   */
  private val screen = Phone.boot()

  @Test
  fun metricsCarryTheDeviceAndTheAppsOwnFigures() {
    // These counters are seeded straight into the shared state, so the test checks only that
    // getMetrics reports them unchanged.
    TelemetryState.slowFrames = 3; TelemetryState.totalFrames = 120; TelemetryState.coldStartMs = 850
    val m = call("Telemetry.getMetrics").json
    assertEquals("1.0.41", m.getString("versionName"))
    assertEquals(42, m.getInt("versionCode"))
    assertEquals(listOf(3, 120, 850), listOf("slowFrames", "totalFrames", "coldStartMs").map { m.getInt(it) })
    // These figures depend on the emulated device, so only a non-negative value is required; a
    // missing key makes getDouble throw and fails the test.
    for (k in listOf("totalMemMb", "availMemMb", "screenPxW", "screenPxH", "densityDpi", "storageFreeMb", "storageTotalMb", "appPssMb", "memPeakMb", "cpuCores", "appStorageMb")) {
      assertTrue(k, m.getDouble(k) >= 0)
    }
  }

  @Test
  fun eachVisiblePeriodAddsItsOwnFramesAndTheColdStartIsMeasuredOncePerProcess() {
    TelemetryState.slowFrames = 0; TelemetryState.totalFrames = 0; TelemetryState.coldStartMs = 640
    // DRAW_DURATION is in nanoseconds, hence the scale by one million.
    fun frame(ms: Long) = shadowOf(screen.get().window)
      .reportOnFrameMetricsAvailable(FrameMetricsBuilder().setMetric(FrameMetrics.DRAW_DURATION, ms * 1_000_000).build())
    // Worked case: frames of 20 ms and 30 ms count as slow and 10 ms does not. Across three
    // visible periods that gives 2 slow of 3 total, with the last period adding none, so the
    // counts from each period are added rather than replaced.
    frame(20); frame(10); screen.pause()
    screen.resume(); frame(30); screen.pause()
    screen.resume(); screen.pause()
    // Process start is set to now and the clock is moved 30 s on, so a second activity created
    // here would see a cold start near 30000 ms. The expected 640 shows the cold start is not
    // measured again.
    Process.setStartTimes(SystemClock.elapsedRealtime(), SystemClock.uptimeMillis(), 0, 0)
    ShadowSystemClock.advanceBy(Duration.ofSeconds(30))
    Robolectric.buildActivity(MainActivity::class.java).setup()
    val m = call("Telemetry.getMetrics").json
    assertEquals(listOf(2, 3, 640), listOf("slowFrames", "totalFrames", "coldStartMs").map { m.getInt(it) })
  }

  @Test
  fun networkTypeFollowsTheActiveNetwork() {
    val cm = Phone.app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    fun typeWith(vararg transports: Int): String {
      val caps = ShadowNetworkCapabilities.newInstance()
      transports.forEach { shadowOf(caps).addTransportType(it) }
      shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
      return call("Telemetry.getNetworkInfo").json.getString("type")
    }
    // Wi-Fi wins when cellular is also present; ethernet alone maps to other.
    assertEquals("wifi", typeWith(NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.TRANSPORT_CELLULAR))
    assertEquals("mobile", typeWith(NetworkCapabilities.TRANSPORT_CELLULAR))
    assertEquals("other", typeWith(NetworkCapabilities.TRANSPORT_ETHERNET))
  }

  @Test
  fun exitReasonsListRecentCrashesAndAnrsOnly() {
    val am = shadowOf(Phone.app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
    val now = System.currentTimeMillis()
    val day = 24 * 3600 * 1000L
    // There are four exits of mixed reason and age, and exactly two entries are expected back, one
    // of kind native and one of kind anr.
    for ((reason, at) in listOf(ApplicationExitInfo.REASON_CRASH to now, ApplicationExitInfo.REASON_ANR to now - day, ApplicationExitInfo.REASON_CRASH_NATIVE to now - 8 * day, ApplicationExitInfo.REASON_LOW_MEMORY to now)) {
      am.addApplicationExitInfo(org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
        .setProcessName(Phone.app.packageName).setReason(reason).setTimestamp(at).build())
    }
    val kinds = (call("Telemetry.getExitReasons").value as com.facebook.react.bridge.ReadableArray).toArrayList()
      .map { (it as Map<*, *>)["kind"] }
    assertEquals(setOf("native", "anr"), kinds.toSet())
    assertEquals(2, kinds.size)
  }
}
