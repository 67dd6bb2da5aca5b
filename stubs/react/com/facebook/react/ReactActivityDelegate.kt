// Stand-in for React Native (react-android): only what this app's code calls. See README, "Stand-ins".
package com.facebook.react

import android.content.Intent

/** Starts the application's [ReactHost] for the activity and keeps it told of the activity's state. */
open class ReactActivityDelegate(private val activity: ReactActivity?, val mainComponentName: String?) {
  private val host: ReactHost?
    get() = (activity?.application as? ReactApplication)?.reactHost

  fun onCreate() { host?.start() }

  fun onResume() { activity?.let { host?.onHostResume(it) } }

  fun onDestroy() { activity?.let { host?.onHostDestroy(it) } }

  fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    activity?.let { host?.onActivityResult(it, requestCode, resultCode, data) }
  }

  fun onNewIntent(intent: Intent) { host?.onNewIntent(intent) }
}
