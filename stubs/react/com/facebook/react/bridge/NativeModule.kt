// Stand-in for React Native (react-android): only what this app's code calls. See README, "Stand-ins".
package com.facebook.react.bridge

/** A Kotlin or Java object that JavaScript reaches by [getName]. */
interface NativeModule {
  fun getName(): String

  /** Called by the host once every module of the context exists. */
  fun initialize()

  /** Called by the host when the context is torn down. */
  fun invalidate()
}
