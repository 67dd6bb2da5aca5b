package com.obtarix.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context

/**
 * 桌面摘要组件：系统要刷新时，按 WidgetStore 里的摘要渲染。
 */
class SummaryWidgetProvider : AppWidgetProvider() {
  override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
    WidgetRender.updateIds(context, appWidgetManager, appWidgetIds)
  }
}
