// Stand-in for React Native (react-android): only what this app's code calls. See README, "Stand-ins".
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import com.facebook.react.ReactHost
import java.util.concurrent.CopyOnWriteArrayList

/** The application context that the modules of one host share, with the host's current activity. */
class ReactApplicationContext(base: Context, private val host: ReactHost) : ContextWrapper(base) {
  @Volatile var currentActivity: Activity? = null
    internal set

  internal val activityEventListeners = CopyOnWriteArrayList<ActivityEventListener>()

  fun addActivityEventListener(listener: ActivityEventListener) { activityEventListeners.addIfAbsent(listener) }

  fun removeActivityEventListener(listener: ActivityEventListener) { activityEventListeners.remove(listener) }

  /** Sends [eventName] with [data] to JavaScript's DeviceEventEmitter. */
  fun emitDeviceEvent(eventName: String, data: Any?) { host.onDeviceEvent?.invoke(eventName, data) }
}
