// Stand-in for React Native (react-android): only what this app's code calls. See README, "Stand-ins".
package com.facebook.react.bridge

/** A JavaScript array handed to native code. */
interface ReadableArray {
  fun size(): Int
  fun isNull(index: Int): Boolean
  fun getDouble(index: Int): Double
  fun getInt(index: Int): Int
  fun getString(index: Int): String?
  fun getBoolean(index: Int): Boolean
  fun getMap(index: Int): ReadableMap?
  fun getArray(index: Int): ReadableArray?
  fun toArrayList(): ArrayList<Any?>
}

/** A JavaScript array that native code builds. */
interface WritableArray : ReadableArray {
  fun pushString(value: String?)
  fun pushDouble(value: Double)
  fun pushInt(value: Int)
  fun pushBoolean(value: Boolean)
  fun pushNull()
  fun pushMap(value: ReadableMap?)
  fun pushArray(value: ReadableArray?)
}
