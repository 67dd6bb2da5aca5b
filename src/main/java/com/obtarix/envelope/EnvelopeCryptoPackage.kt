/*
 * Registers the envelope cipher with React Native: each createNativeModules call builds a new
 * EnvelopeCryptoModule for the given context, and no view managers are supplied.
 */
package com.obtarix.envelope

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/** 原生模块注册包。 */
class EnvelopeCryptoPackage : ReactPackage {
  override fun createNativeModules(ctx: ReactApplicationContext): List<NativeModule> =
      listOf(EnvelopeCryptoModule(ctx))
  override fun createViewManagers(ctx: ReactApplicationContext): List<ViewManager<*, *>> =
      emptyList()
}
