// Stand-in for React Native (react-android): only what this app's code calls. See README, "Stand-ins".
package com.facebook.react

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.facebook.react.bridge.BridgeJson
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * Does the host's part for native modules: creates the React context and the modules of every
 * package, initializes them, keeps the current activity, hands activity results and new intents
 * to the listeners, delivers device events, and dispatches a JavaScript call to a @ReactMethod.
 * The JavaScript engine itself is not here: [call] stands for the bridge.
 */
class ReactHost(context: Context, private val packages: List<ReactPackage>, val jsBundleFilePath: String?) {
  val reactContext = ReactApplicationContext(context.applicationContext ?: context, this)
  var nativeModules: List<NativeModule> = emptyList()
    private set

  /** Receives every device event that a module emits (what JavaScript's DeviceEventEmitter gets). */
  @Volatile var onDeviceEvent: ((String, Any?) -> Unit)? = null

  private var started = false

  @Synchronized
  fun start() {
    if (started) return
    started = true
    nativeModules = packages.flatMap { it.createNativeModules(reactContext) }
    nativeModules.forEach { it.initialize() }
  }

  @Synchronized
  fun destroy() {
    if (!started) return
    started = false
    nativeModules.forEach { it.invalidate() }
    nativeModules = emptyList()
  }

  fun onHostResume(activity: Activity) { reactContext.currentActivity = activity }

  fun onHostDestroy(activity: Activity) {
    if (reactContext.currentActivity === activity) reactContext.currentActivity = null
  }

  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    reactContext.activityEventListeners.forEach { it.onActivityResult(activity, requestCode, resultCode, data) }
  }

  fun onNewIntent(intent: Intent) {
    reactContext.activityEventListeners.forEach { it.onNewIntent(intent) }
  }

  fun module(name: String): NativeModule? = nativeModules.firstOrNull { it.getName() == name }

  /**
   * Calls `module.method(args…)` as the bridge does: JSON numbers become Double or Int, objects
   * ReadableMap, arrays ReadableArray, and a trailing Promise parameter gets [promise]. A method
   * without a Promise resolves [promise] with null once it returns.
   */
  fun call(module: String, method: String, args: JSONArray, promise: Promise) {
    val target = module(module)
      ?: return promise.reject("E_NO_MODULE", "no native module named $module")
    // The mark may sit on a spec class that the module extends, as for TurboModules.
    val m = target.javaClass.methods.firstOrNull { m ->
      m.name == method && generateSequence<Class<*>>(target.javaClass) { it.superclass }.any { c ->
        c.declaredMethods.any { it.name == m.name && it.parameterTypes.contentEquals(m.parameterTypes) && it.isAnnotationPresent(ReactMethod::class.java) }
      }
    } ?: return promise.reject("E_NO_METHOD", "$module has no @ReactMethod $method")
    val types = m.parameterTypes
    val takesPromise = types.isNotEmpty() && types.last() == Promise::class.java
    val jsCount = if (takesPromise) types.size - 1 else types.size
    if (args.length() != jsCount) {
      return promise.reject("E_ARGS", "$module.$method takes $jsCount argument(s), got ${args.length()}")
    }
    val values = arrayOfNulls<Any>(types.size)
    try {
      for (i in 0 until jsCount) values[i] = convert(args.opt(i), types[i])
    } catch (e: IllegalArgumentException) {
      return promise.reject("E_ARGS", e.message)
    }
    if (takesPromise) values[jsCount] = promise
    try {
      m.invoke(target, *values)
    } catch (e: java.lang.reflect.InvocationTargetException) {
      return promise.reject("E_CRASH", e.targetException)
    }
    if (!takesPromise) promise.resolve(null)
  }

  private fun convert(v: Any?, type: Class<*>): Any? {
    if (v == null || v == JSONObject.NULL) {
      require(!type.isPrimitive) { "null where a ${type.simpleName} is needed" }
      return null
    }
    return when (type) {
      String::class.java -> v as? String
      Double::class.java, java.lang.Double::class.java -> (v as? Number)?.toDouble()
      Int::class.java, java.lang.Integer::class.java -> (v as? Number)?.toInt()
      Boolean::class.java, java.lang.Boolean::class.java -> v as? Boolean
      ReadableMap::class.java -> (v as? JSONObject)?.let { BridgeJson.toMap(it) }
      ReadableArray::class.java -> (v as? JSONArray)?.let { BridgeJson.toArray(it) }
      else -> null
    } ?: throw IllegalArgumentException("$v is not a ${type.simpleName}")
  }
}
