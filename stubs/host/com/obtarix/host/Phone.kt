// Stand-in for the phone and the JavaScript side (not part of the app): starts the app under
// Robolectric as a phone would and makes bridge calls into it. See README, "Stand-ins".
package com.obtarix.host

import android.content.Intent
import android.os.Looper
import android.provider.CalendarContract
import android.provider.MediaStore
import com.facebook.react.ReactHost
import com.facebook.react.bridge.BridgeJson
import com.facebook.react.bridge.Promise
import com.obtarix.MainActivity
import com.obtarix.MainApplication
import com.obtarix.host.device.AndroidKeyStoreStandIn
import com.obtarix.host.device.CalendarProviderStandIn
import com.obtarix.host.device.MediaStoreStandIn
import java.security.Security
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The phone: boots the app from its manifest, then makes calls as the JavaScript side would. */
object Phone {
  val app: MainApplication get() = RuntimeEnvironment.getApplication() as MainApplication
  val host: ReactHost get() = app.reactHost

  /** Starts MainActivity to resumed with [intent] (the host creates every module on the way). */
  fun boot(intent: Intent? = null): ActivityController<MainActivity> {
    installDeviceParts()
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
  }

  /** The phone's parts that Robolectric lacks: a fresh key store, the calendar and the gallery. */
  fun installDeviceParts() {
    Security.removeProvider("AndroidKeyStore")
    Security.addProvider(AndroidKeyStoreStandIn())
    Robolectric.setupContentProvider(CalendarProviderStandIn::class.java, CalendarContract.AUTHORITY)
    Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)
  }

  /** A call `module.method(args…)` through the bridge, waited for up to [timeoutMs]. */
  fun call(module: String, method: String, args: JSONArray, timeoutMs: Long = 30_000): Answer {
    val answer = Answer()
    host.call(module, method, args, answer)
    answer.await(timeoutMs)
    return answer
  }

  /** Runs what the main looper holds until [done] or [timeoutMs] has passed. */
  fun idleUntil(timeoutMs: Long, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
      shadowOf(Looper.getMainLooper()).idle()
      if (done() || System.currentTimeMillis() > end) return
      Thread.sleep(10)
    }
  }
}

/** The JavaScript promise of one call: records how it settled. */
class Answer : Promise {
  private val latch = CountDownLatch(1)
  @Volatile var settled = false; private set
  @Volatile var value: Any? = null; private set
  @Volatile var code: String? = null; private set
  @Volatile var message: String? = null; private set

  override fun resolve(value: Any?) = settle(value, null, null)

  override fun reject(code: String, message: String?) = settle(null, code, message)

  override fun reject(code: String, throwable: Throwable?) = settle(null, code, throwable?.toString())

  @Synchronized
  private fun settle(v: Any?, c: String?, m: String?) {
    if (settled) return
    value = v; code = c; message = m; settled = true
    latch.countDown()
  }

  fun await(timeoutMs: Long) = Phone.idleUntil(timeoutMs) { latch.await(0, TimeUnit.MILLISECONDS) }

  /** The line the start prints: `resolve <json>` or `reject <code> <message>`. */
  override fun toString() = when {
    !settled -> "pending"
    code != null -> "reject $code $message"
    else -> "resolve ${json(value)}"
  }

  companion object {
    fun json(v: Any?): String = when (val j = BridgeJson.toJson(v)) {
      is String -> JSONObject.quote(j)
      else -> j.toString()
    }
  }
}
