/*
 * Registers BackupCryptoModule with React Native as a single native module with no view managers.
 * Each call creates a new module instance with its own SecureRandom.
 */
package com.obtarix.backup

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/** 把 [BackupCryptoModule] 挂进 RN 包列表。 */
class BackupCryptoPackage : ReactPackage {
  override fun createNativeModules(ctx: ReactApplicationContext): List<NativeModule> =
    listOf(BackupCryptoModule(ctx))

  override fun createViewManagers(ctx: ReactApplicationContext): List<ViewManager<*, *>> =
    emptyList()
}
