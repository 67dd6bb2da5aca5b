/*
 * Registers exactly one native module, ModelUpdateModule, built from the React context, and no
 * view managers with React Native.
 */
package com.obtarix.model

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/** RN 包注册。 */
class ModelUpdatePackage : ReactPackage {
    override fun createNativeModules(ctx: ReactApplicationContext): List<NativeModule> =
        listOf<NativeModule>(ModelUpdateModule(ctx))

    override fun createViewManagers(ctx: ReactApplicationContext): List<ViewManager<*, *>> =
        emptyList()
}
