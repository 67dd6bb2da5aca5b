/*
 * Registers BillPickerModule as a single native module with no view managers. Each instance
 * created here adds itself as an activity listener when it is constructed.
 */
package com.obtarix.bill

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/** 把 [BillPickerModule] 挂进 RN 包列表。 */
class BillPickerPackage : ReactPackage {
  override fun createNativeModules(ctx: ReactApplicationContext): List<NativeModule> =
    listOf(BillPickerModule(ctx))

  override fun createViewManagers(ctx: ReactApplicationContext): List<ViewManager<*, *>> =
    emptyList()
}
