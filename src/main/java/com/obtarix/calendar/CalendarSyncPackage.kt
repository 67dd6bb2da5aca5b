/*
 * Registers CalendarSyncModule as this package's only native module for React Native and supplies
 * no view managers.
 */
package com.obtarix.calendar

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * 日历同步原生模块包。
 */
class CalendarSyncPackage : ReactPackage {
  override fun createViewManagers(ctx: ReactApplicationContext): List<ViewManager<*, *>> =
    emptyList()

  override fun createNativeModules(ctx: ReactApplicationContext): List<NativeModule> =
    listOf(CalendarSyncModule(ctx))
}
