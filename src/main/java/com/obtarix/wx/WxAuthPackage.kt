/*
 * Registers WxAuthModule with React Native, so JS reaches it by the name WxAuth; the package adds
 * no view managers.
 */
package com.obtarix.wx

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class WxAuthPackage : ReactPackage {
  override fun createNativeModules(ctx: ReactApplicationContext) = listOf(WxAuthModule(ctx))
  override fun createViewManagers(ctx: ReactApplicationContext) = emptyList<ViewManager<*, *>>()
}
