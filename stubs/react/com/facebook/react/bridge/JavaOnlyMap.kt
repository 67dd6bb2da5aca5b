// Stand-in for React Native (react-android): only what this app's code calls. See README, "Stand-ins".
package com.facebook.react.bridge

/** [WritableMap] and [WritableArray] held in plain Java collections. */
class JavaOnlyMap : WritableMap {
  internal val values = LinkedHashMap<String, Any?>()

  override fun hasKey(name: String) = values.containsKey(name)
  override fun isNull(name: String) = values[name] == null
  override fun getString(name: String) = values[name] as String?
  override fun getDouble(name: String) = (values[name] as Number).toDouble()
  override fun getInt(name: String) = (values[name] as Number).toInt()
  override fun getBoolean(name: String) = values[name] as Boolean
  override fun getMap(name: String) = values[name] as ReadableMap?
  override fun getArray(name: String) = values[name] as ReadableArray?
  override fun toHashMap(): HashMap<String, Any?> = HashMap(values.mapValues { (_, v) -> BridgeJson.plain(v) })

  override fun putString(key: String, value: String?) { values[key] = value }
  override fun putDouble(key: String, value: Double) { values[key] = value }
  override fun putInt(key: String, value: Int) { values[key] = value }
  override fun putBoolean(key: String, value: Boolean) { values[key] = value }
  override fun putNull(key: String) { values[key] = null }
  override fun putMap(key: String, value: ReadableMap?) { values[key] = value }
  override fun putArray(key: String, value: ReadableArray?) { values[key] = value }

  /**
   * Prints the map as JSON text, where React Native's JavaOnlyMap prints its backing map.
   */
  override fun toString() = BridgeJson.toJson(this).toString()
}

class JavaOnlyArray : WritableArray {
  internal val values = ArrayList<Any?>()

  override fun size() = values.size
  override fun isNull(index: Int) = values[index] == null
  override fun getDouble(index: Int) = (values[index] as Number).toDouble()
  override fun getInt(index: Int) = (values[index] as Number).toInt()
  override fun getString(index: Int) = values[index] as String?
  override fun getBoolean(index: Int) = values[index] as Boolean
  override fun getMap(index: Int) = values[index] as ReadableMap?
  override fun getArray(index: Int) = values[index] as ReadableArray?
  override fun toArrayList(): ArrayList<Any?> = ArrayList(values.map { BridgeJson.plain(it) })

  override fun pushString(value: String?) { values.add(value) }
  override fun pushDouble(value: Double) { values.add(value) }
  override fun pushInt(value: Int) { values.add(value) }
  override fun pushBoolean(value: Boolean) { values.add(value) }
  override fun pushNull() { values.add(null) }
  override fun pushMap(value: ReadableMap?) { values.add(value) }
  override fun pushArray(value: ReadableArray?) { values.add(value) }

  /**
   * Prints JSON text too, unlike React Native's JavaOnlyArray, which prints its backing list.
   */
  override fun toString() = BridgeJson.toJson(this).toString()
}
