/*
 * Registers BiometricsModule with React Native, with no view managers.
 */
package com.obtarix.biometric

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class BiometricsPackage : ReactPackage {
  /**
   * Builds one module for each React context.
   */
  override fun createNativeModules(ctx: ReactApplicationContext): List<NativeModule> = listOf(BiometricsModule(ctx))
  override fun createViewManagers(ctx: ReactApplicationContext) = listOf<ViewManager<*, *>>()
}
