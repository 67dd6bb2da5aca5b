// Stand-in for React Native (react-android): only what this app's code calls. See README, "Stand-ins".
package com.facebook.react.defaults

import android.content.Context
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage

object DefaultReactHost {
  /** The host for [packageList]; [jsBundleFilePath] null means the bundle packaged in the APK. */
  @JvmStatic
  fun getDefaultReactHost(
    context: Context,
    packageList: List<ReactPackage>,
    jsBundleFilePath: String? = null,
    @Suppress("UNUSED_PARAMETER") useDevSupport: Boolean = false,
  ): ReactHost = ReactHost(context, packageList, jsBundleFilePath)
}
