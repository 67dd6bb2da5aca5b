package com.obtarix.timepicker

import android.app.TimePickerDialog
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.util.Locale

/**
 * Native Android time picker: shows the system 24-hour TimePickerDialog.
 */
class TimePickerModule(private val ctx: ReactApplicationContext) :
  ReactContextBaseJavaModule(ctx) {

  private companion object {
    const val E_BUSY = "E_TIME_BUSY"
    const val E_NO_ACTIVITY = "E_TIME_NO_ACTIVITY"
    const val E_PICK = "E_TIME_FAILED"
  }

  override fun getName(): String = "TimePicker"

  private var pending: Promise? = null

  /** Resolves "HH:MM" when a time is set, or null when the dialog is cancelled. */
  @ReactMethod
  fun pick(initial: String?, promise: Promise) {
    // Only one dialog at a time; a second call is rejected so the first promise is never
    // overwritten.
    if (pending != null) {
      promise.reject(E_BUSY, "上一个时间选择还没关，稍等一下")
      return
    }
    val activity = reactApplicationContext.currentActivity
    if (activity == null) {
      promise.reject(E_NO_ACTIVITY, "拿不到当前页面，稍后再试")
      return
    }

    val (h, m) = parseHhmm(initial)
    // Set before posting, so a call arriving before the dialog shows is already seen as busy.
    pending = promise
    // The dialog is built and shown on the main thread.
    Handler(Looper.getMainLooper()).post {
      try {
        val dialog = TimePickerDialog(activity, { _, hour, minute ->
          val p = pending
          // Clearing pending before settling frees the next pick and keeps the promise from
          // settling twice.
          pending = null
          p?.resolve("%02d:%02d".format(Locale.ROOT, hour, minute))
        }, h, m, true)
        dialog.setOnCancelListener {
          val p = pending
          pending = null
          p?.resolve(null)
        }
        // Destroying the screen while the dialog is open cancels it, so pending settles and
        // later picks are not refused as busy.
        (activity as? LifecycleOwner)?.lifecycle?.addObserver(LifecycleEventObserver { _, e ->
          if (e == Lifecycle.Event.ON_DESTROY && dialog.isShowing) dialog.cancel()
        })
        dialog.show()
      } catch (e: Exception) {
        val p = pending
        pending = null
        p?.reject(E_PICK, e.message ?: "打不开系统的时间选择器")
      }
    }
  }

  /** Split "HH:MM" into (hour, minute), defaulting to 09:00 on bad input. */
  private fun parseHhmm(s: String?): Pair<Int, Int> {
    // E.g. "7:05" gives (7, 5); "24:00" or "9:5" fall back to 09:00.
    val r = Regex("^(\\d{1,2}):(\\d{2})$").find((s ?: "").trim())
    if (r != null) {
      val h = r.groupValues[1].toIntOrNull()
      val mi = r.groupValues[2].toIntOrNull()
      if (h != null && mi != null && h in 0..23 && mi in 0..59) return h to mi
    }
    return 9 to 0
  }
}
