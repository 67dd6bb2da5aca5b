// Stand-in for React Native (react-android): only what this app's code calls. See README, "Stand-ins".
package com.facebook.react.bridge

/** A JavaScript object handed to native code. */
interface ReadableMap {
  fun hasKey(name: String): Boolean
  fun isNull(name: String): Boolean
  fun getString(name: String): String?
  fun getDouble(name: String): Double
  fun getInt(name: String): Int
  fun getBoolean(name: String): Boolean
  fun getMap(name: String): ReadableMap?
  fun getArray(name: String): ReadableArray?
  fun toHashMap(): HashMap<String, Any?>
}

/** A JavaScript object that native code builds. */
interface WritableMap : ReadableMap {
  fun putString(key: String, value: String?)
  fun putDouble(key: String, value: Double)
  fun putInt(key: String, value: Int)
  fun putBoolean(key: String, value: Boolean)
  fun putNull(key: String)
  fun putMap(key: String, value: ReadableMap?)
  fun putArray(key: String, value: ReadableArray?)
}
