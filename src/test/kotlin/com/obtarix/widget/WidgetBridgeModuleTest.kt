/*
 * Renders the summary widget through Robolectric's AppWidgetManager shadow. It checks the text of
 * its five views for the unwritten, written and empty states, then checks clear and the rejection
 * of bad input.
 */
package com.obtarix.widget

import android.appwidget.AppWidgetManager
import android.view.View
import android.widget.TextView
import com.obtarix.R
import com.obtarix.call
import com.obtarix.host.Phone
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetBridgeModuleTest {
  init { Phone.boot() }

  private val widgets = shadowOf(AppWidgetManager.getInstance(Phone.app))
  /**
   * The widget is created once per test instance after boot, and shown() re-reads its current
   * views on each call.
   */
  private val id = widgets.createWidget(SummaryWidgetProvider::class.java, R.layout.widget_summary)

  /** The widget's text views, "" for a hidden one. */
  private fun shown(): List<String> = listOf(R.id.w_title, R.id.w_balance, R.id.w_today, R.id.w_hint, R.id.w_footer).map {
    val v = widgets.getViewFor(id).findViewById<TextView>(it)!!
    if (v.visibility == View.VISIBLE) v.text.toString() else ""
  }

  @Test
  fun rendersTheThreeStates() {
    assertEquals(listOf("我家一本账", "打开 App 看看", "", "打开一次 App，这里就会显示结余", ""), shown())
    call("WidgetBridge.write", """{"at":"2026-12-16T08:30:00+08:00","balance":1234.5,"todayExpense":56}""")
    // Worked case: balance 1234.5 shows with a thousands separator and two decimals, and today's
    // expense 56 shows as 56.00. The hint view is hidden, and the footer shows the 08:30 clock
    // time from the written timestamp.
    assertEquals(listOf("本月结余", "¥1,234.50", "今日支出 ¥56.00", "", "08:30 更新"), shown())
    call("WidgetBridge.write", """{"empty":true}""")
    assertEquals(listOf("本月结余", "打开 App 看看", "", "还没记过账，先记一笔吧", ""), shown())
    assertEquals(true, call("WidgetBridge.clear").value)
    assertEquals("我家一本账", shown()[0])
  }

  @Test
  fun badInputIsRejected() {
    assertEquals("E_WIDGET_BAD_INPUT", call("WidgetBridge.write", "{not json").code)
    assertEquals("E_WIDGET_BAD_INPUT", call("WidgetBridge.write", "").code)
  }
}
