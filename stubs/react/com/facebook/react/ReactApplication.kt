// Stand-in for React Native (react-android): only what this app's code calls. See README, "Stand-ins".
package com.facebook.react

/** Implemented by the app's Application: hands the host that runs its JavaScript to the activities. */
interface ReactApplication {
  /** The old architecture's host; this app runs on [reactHost] alone. */
  val reactNativeHost: ReactNativeHost
    get() = throw UnsupportedOperationException("ReactNativeHost is not used: the app runs on ReactHost")

  val reactHost: ReactHost
}
