/*
 * Turns the stored widget summary into RemoteViews for the summary layout. build reads WidgetStore
 * once and picks one of three displays: no readable summary, an empty ledger flagged by empty, or
 * the balance with today's expense and the HH:MM from at. Each branch sets the title, balance and
 * the visibility of the today, hint and footer rows, so a reused layout keeps no rows from an
 * earlier state. updateIds pushes a freshly built view to each given id.
 */
package com.obtarix.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RemoteViews
import com.obtarix.MainActivity
import com.obtarix.R
import java.util.Locale
import org.json.JSONObject

/**
 * 组件渲染：WidgetStore 摘要 → RemoteViews。
 *
 * 三态：还没有摘要 / 空账本 / 有账（真实摘要）。原生侧只读，这里只负责显示已有数。
 */
object WidgetRender {

  fun build(ctx: Context): RemoteViews {
    val views = RemoteViews(ctx.packageName, R.layout.widget_summary)
    val s = WidgetStore.read(ctx)

    // 点整张卡打开 App
    views.setOnClickPendingIntent(R.id.widget_root, openIntent(ctx))

    when {
      // 还没有摘要：引导打开 App，带一句说明
      s == null -> {
        views.setTextViewText(R.id.w_title, ctx.getString(R.string.widget_title))
        views.setTextViewText(R.id.w_balance, ctx.getString(R.string.widget_open_app))
        views.setViewVisibility(R.id.w_today, View.GONE)
        views.setViewVisibility(R.id.w_hint, View.VISIBLE)
        views.setTextViewText(R.id.w_hint, ctx.getString(R.string.widget_hint_empty))
        views.setViewVisibility(R.id.w_footer, View.GONE)
      }

      // 空账本：引导打开 App，附一句说明
      s.optBoolean("empty", false) -> {
        views.setTextViewText(R.id.w_title, ctx.getString(R.string.widget_balance_label))
        views.setTextViewText(R.id.w_balance, ctx.getString(R.string.widget_open_app))
        views.setViewVisibility(R.id.w_today, View.GONE)
        views.setViewVisibility(R.id.w_hint, View.VISIBLE)
        views.setTextViewText(R.id.w_hint, ctx.getString(R.string.widget_hint_none))
        views.setViewVisibility(R.id.w_footer, View.GONE)
      }

      // 有账：显示结余与今日支出
      else -> {
        views.setTextViewText(R.id.w_title, ctx.getString(R.string.widget_balance_label))
        // A missing or null balance shows as ¥0.00, and money(1234.5) gives ¥1,234.50.
        views.setTextViewText(R.id.w_balance, money(s.optDouble("balance", 0.0)))

        // The stored summary keeps todayExpense as JSON null when it is unknown, which selects the
        // separate no-data string instead of ¥0.00.
        if (s.has("todayExpense") && !s.isNull("todayExpense")) {
          val ex = s.optDouble("todayExpense", 0.0)
          views.setTextViewText(R.id.w_today, ctx.getString(R.string.widget_today_label, money(ex)))
        } else {
          views.setTextViewText(R.id.w_today, ctx.getString(R.string.widget_today_none))
        }
        views.setViewVisibility(R.id.w_today, View.VISIBLE)
        views.setViewVisibility(R.id.w_hint, View.GONE)

        // 脚注：提取刷新时刻的 HH:MM；取不到就不显示
        val at = s.optString("at", "")
        val hhmm = hhmm(at)
        if (hhmm.isEmpty()) {
          views.setViewVisibility(R.id.w_footer, View.GONE)
        } else {
          views.setViewVisibility(R.id.w_footer, View.VISIBLE)
          views.setTextViewText(R.id.w_footer, ctx.getString(R.string.widget_at, hhmm))
        }
      }
    }
    return views
  }

  private fun hhmm(iso: String): String {
    // ISO 时间串：取 T 之后的 HH:MM
    val m = Regex("T(\\d{2}:\\d{2})").find(iso) ?: return ""
    return m.groupValues[1]
  }

  private fun money(v: Double): String =
    String.format(Locale.CHINA, "¥%,.2f", v)

  private fun openIntent(ctx: Context): PendingIntent {
    val i = Intent(ctx, MainActivity::class.java).apply {
      flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
    }
    // Request code 0 with FLAG_UPDATE_CURRENT makes all widgets share one PendingIntent; newer
    // Android versions require an explicit mutability flag such as FLAG_IMMUTABLE.
    return PendingIntent.getActivity(
      ctx, 0, i,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
  }

  // 工具：按 id 数组逐个刷新组件
  fun updateIds(ctx: Context, mgr: AppWidgetManager, ids: IntArray) {
    // Each id gets its own build call, so the summary is read again for every widget.
    for (id in ids) mgr.updateAppWidget(id, build(ctx))
  }
}
