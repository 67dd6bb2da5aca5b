// Stand-in for React Native (react-android): only what this app's code calls. See README, "Stand-ins".
package com.facebook.react

import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/** A group of native modules (and view managers) that the host creates for one React context. */
interface ReactPackage {
  fun createNativeModules(ctx: ReactApplicationContext): List<NativeModule>

  fun createViewManagers(ctx: ReactApplicationContext): List<ViewManager<*, *>>
}
