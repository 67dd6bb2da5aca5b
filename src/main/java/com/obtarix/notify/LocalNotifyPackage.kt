/*
 * Registers exactly one native module, LocalNotifyModule, with React Native, and no view managers.
 * A new module instance is created for each React context given.
 */
package com.obtarix.notify

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * 本地通知排程 Native 包 —— 直接用 Android AlarmManager。
 */
class LocalNotifyPackage : ReactPackage {
    override fun createNativeModules(ctx: ReactApplicationContext): List<NativeModule> =
        listOf(LocalNotifyModule(ctx))

    override fun createViewManagers(ctx: ReactApplicationContext): List<ViewManager<*, *>> =
        emptyList()
}
