/*
 * Exposes a promise-based system date picker to JavaScript. pick validates its "YYYY-MM-DD"
 * arguments, stores the promise in pending, then posts to the main thread to build and show a
 * DatePickerDialog. The date-set listener, the cancel listener and the catch block each take
 * pending, clear it and settle it. pending is therefore non-null only while a dialog is being
 * opened or is open, and a second call in that window is rejected as busy instead of replacing the
 * stored promise. The Calendar helpers convert between the 1..12 months used at the JS boundary
 * and Calendar's 0..11.
 */
package com.obtarix.datepicker

import android.app.DatePickerDialog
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
 * 系统原生日期选择器。
 *
 *  - 防并发/泄漏        → 上一个日期窗没关就拒一次，不覆盖 promise；
 *    关窗/出错必清 pending，绝不泄漏。
 *  - DatePickerDialog 只在主线程开：通过 Handler 跳到主线程。
 */
class DatePickerModule(private val ctx: ReactApplicationContext) : ReactContextBaseJavaModule(ctx) {

  /**
   * Name under which JavaScript finds this module.
   */
  override fun getName(): String = "DatePicker"

  /**
   * Promise of the picker now open; while non-null, every new pick is refused.
   */
  private var pending: Promise? = null

  private companion object {
    const val E_BUSY = "E_DATE_BUSY"
    const val E_PICK = "E_DATE_FAILED"
    const val E_NO_ACTIVITY = "E_DATE_NO_ACTIVITY"
  }

  @ReactMethod
  fun pick(initial: String?, max: String?, promise: Promise) {
    // Checked before any other work, so a refused call never touches the stored promise.
    if (pending != null) {
      promise.reject(E_BUSY, "上一个日期选择还没关，稍等一下")
      return
    }
    val activity = reactApplicationContext.currentActivity
    if (activity == null) {
      promise.reject(E_NO_ACTIVITY, "拿不到当前页面，稍后再试")
      return
    }
    // A missing or invalid initial falls back to today; an invalid max, such as a 30 February,
    // parses to null and leaves maxDate unset.
    val init = parseYmd(initial) ?: today()
    val maxMs = parseYmd(max)?.let { endOfDayMs(it.first, it.second, it.third) }
    // Set before posting, so a second pick that arrives before the dialog is shown is already
    // refused.
    pending = promise

    // DatePickerDialog 必须在主线程开
    Handler(Looper.getMainLooper()).post {
      try {
        val dialog = DatePickerDialog(
          activity,
          { _, y, m, d ->
            val p = pending
            pending = null
            // DatePicker months are 0-based, so m + 1 is sent back; for example, m = 0 becomes
            // "-01-".
            p?.resolve(String.format(Locale.ROOT, "%04d-%02d-%02d", y, m + 1, d))
          },
          init.first,
          init.second - 1,   // JS 月 1..12 → Calendar 月 0..11
          init.third,
        )
        // maxDate is the last millisecond of the max day, so that day itself stays selectable.
        if (maxMs != null) dialog.datePicker.maxDate = maxMs
        dialog.setOnCancelListener {
          val p = pending
          pending = null
          p?.resolve(null) // 取消 = 没选（不是错）
        }
        // Destroying the screen while the dialog is open cancels it, so pending settles and
        // later picks are not refused as busy.
        (activity as? LifecycleOwner)?.lifecycle?.addObserver(LifecycleEventObserver { _, e ->
          if (e == Lifecycle.Event.ON_DESTROY && dialog.isShowing) dialog.cancel()
        })
        dialog.show()
      } catch (e: Exception) {
        // A failure while building or showing the dialog rejects and clears pending, so later
        // picks are not refused.
        val p = pending
        pending = null
        p?.reject(E_PICK, e.message ?: "打不开系统的日期选择器")
      }
    }
  }

  /** 解析 "YYYY-MM-DD" → (y, m(1..12), d)，非法返回 null。 */
  private fun parseYmd(s: String?): Triple<Int, Int, Int>? {
    // Null becomes an empty string and fails the anchored match; exactly four, two and two digits
    // are required after trimming.
    val m = Regex("^(\\d{4})-(\\d{2})-(\\d{2})$").find((s ?: "").trim()) ?: return null
    val y = m.groupValues[1].toIntOrNull() ?: return null
    val mo = m.groupValues[2].toIntOrNull() ?: return null
    val d = m.groupValues[3].toIntOrNull() ?: return null
    // The cheap range check runs first; the Calendar check below then rejects days the month does
    // not have.
    if (y !in 1900..2200 || mo !in 1..12 || d !in 1..31) return null
    // 严格校验真实日历日（排除 02-30 / 04-31 这种）
    return try {
      java.util.Calendar.getInstance().apply {
        isLenient = false
        set(y, mo - 1, d, 0, 0, 0)
        timeInMillis // 非宽松模式下非法日期在这里抛异常
      }
      Triple(y, mo, d)
    } catch (_: Exception) { null }
  }

  /**
   * Today's local date, with the month shifted to 1..12 to match parseYmd's output.
   */
  private fun today(): Triple<Int, Int, Int> {
    val c = java.util.Calendar.getInstance()
    return Triple(c.get(java.util.Calendar.YEAR), c.get(java.util.Calendar.MONTH) + 1, c.get(java.util.Calendar.DAY_OF_MONTH))
  }

  /**
   * Expects m in 1..12 and uses the default time zone.
   */
  private fun endOfDayMs(y: Int, m: Int, d: Int): Long {
    val c = java.util.Calendar.getInstance()
    c.set(y, m - 1, d, 23, 59, 59)
    c.set(java.util.Calendar.MILLISECOND, 999)
    return c.timeInMillis
  }
}
