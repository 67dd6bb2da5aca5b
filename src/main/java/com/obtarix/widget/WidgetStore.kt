/*
 * Persists the widget summary as one JSON string in private SharedPreferences. write passes the
 * incoming text through sanitize, which builds a new object from whitelisted fields only, so read
 * gives WidgetRender a known shape. read turns a missing or unparsable value into null. refreshAll
 * rebuilds every widget registered for SummaryWidgetProvider.
 */
package com.obtarix.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

/**
 * 桌面组件数据落盘（SharedPreferences，小组件只读）。
 *
 * JSON 形状：
 *   { at, balance|null, todayExpense|null, empty, last?{cat,amount,type} }
 * 原生侧只在这里做防御性解析，不做任何算账。
 */
object WidgetStore {
  const val PREFS = "ybz_widget"
  private const val KEY_JSON = "summary"

  /** 读原始 JSON 摘要；缺失/损坏返回 null。 */
  fun read(ctx: Context): JSONObject? {
    val raw = prefs(ctx).getString(KEY_JSON, null) ?: return null
    return try {
      JSONObject(raw)
    } catch (_: Exception) {
      null
    }
  }

  /** 写入 JS 端给的摘要字符串（已是 JSON 文本）；不合法返回 false 不落盘。 */
  fun write(ctx: Context, raw: String): Boolean {
    val obj = sanitize(raw) ?: return false
    // apply saves to disk in the background but updates the in-memory preferences at once, so a
    // refreshAll right after this already reads the new summary.
    prefs(ctx).edit().putString(KEY_JSON, obj.toString()).apply()
    return true
  }

  fun clear(ctx: Context) {
    prefs(ctx).edit().remove(KEY_JSON).apply()
  }

  // 只做合法性校验：金额字段缺失或非数 → null；empty 默认 false；last 缺字段 → 丢弃。
  // 文本按长度截断。返回只含白名单字段的新 JSONObject（不把原输入透传进去）。
  fun sanitize(raw: String): JSONObject? {
    val src = try {
      JSONObject(raw)
    } catch (_: Exception) {
      return null
    }
    val out = JSONObject()
    val at = src.optString("at", "")
    // An empty or missing at is left out entirely, which keeps the widget footer hidden.
    if (at.isNotEmpty()) out.put("at", at.take(40))
    out.put("balance", numOrNull(src, "balance"))
    out.put("todayExpense", numOrNull(src, "todayExpense"))
    out.put("empty", src.optBoolean("empty", false))

    val last = src.optJSONObject("last")
    if (last != null) {
      // cat/amount 缺一就丢 last
      val cat = last.optString("cat", "").take(20)
      // NaN marks a missing or non-numeric amount; together with the empty-cat check it decides
      // whether last is dropped.
      val amount = last.optDouble("amount", Double.NaN)
      if (cat.isNotEmpty() && !amount.isNaN()) {
        val norm = JSONObject()
        norm.put("cat", cat)
        norm.put("amount", amount)
        // type 只认 income 字面量，其它一律 expense
        val type = last.optString("type")
        norm.put("type", if (type == "income") "income" else "expense")
        out.put("last", norm)
      }
    }
    return out
  }

  // 把可空数字规整：存在且是数 → 原值；其它 → JSONObject.NULL
  private fun numOrNull(src: JSONObject, key: String): Any {
    // Returning JSONObject.NULL rather than null matters: put stores it, so balance and
    // todayExpense keys are always present in the sanitized output.
    if (!src.has(key) || src.isNull(key)) return JSONObject.NULL
    val v = src.optDouble(key, Double.NaN)
    return if (v.isNaN()) JSONObject.NULL else v
  }

  private fun prefs(ctx: Context): SharedPreferences =
    ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  /** 刷出本 App 的所有桌面组件（写完摘要后统一刷）。 */
  fun refreshAll(ctx: Context) {
    val mgr = AppWidgetManager.getInstance(ctx) ?: return
    val ids = mgr.getAppWidgetIds(ComponentName(ctx, SummaryWidgetProvider::class.java)) ?: return
    if (ids.isEmpty()) return
    for (id in ids) mgr.updateAppWidget(id, WidgetRender.build(ctx))
  }
}
