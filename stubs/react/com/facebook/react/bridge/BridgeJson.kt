// Stand-in for React Native (react-android): only what this app's code calls. See README, "Stand-ins".
package com.facebook.react.bridge

import org.json.JSONArray
import org.json.JSONObject

/** What the bridge does with values that cross it: JSON to maps and arrays, and back. */
object BridgeJson {
  fun toMap(o: JSONObject): WritableMap = JavaOnlyMap().also { m ->
    for (k in o.keys()) m.values[k] = fromJson(o.get(k))
  }

  fun toArray(a: JSONArray): WritableArray = JavaOnlyArray().also { arr ->
    for (i in 0 until a.length()) arr.values.add(fromJson(a.get(i)))
  }

  private fun fromJson(v: Any?): Any? = when (v) {
    null, JSONObject.NULL -> null
    is JSONObject -> toMap(v)
    is JSONArray -> toArray(v)
    is Number -> v.toDouble()
    else -> v
  }

  /** A result as JavaScript would see it, in JSON. */
  fun toJson(v: Any?): Any = when (v) {
    null -> JSONObject.NULL
    is JavaOnlyMap -> JSONObject().also { o -> v.values.forEach { (k, x) -> o.put(k, toJson(x)) } }
    is JavaOnlyArray -> JSONArray().also { a -> v.values.forEach { a.put(toJson(it)) } }
    is Number -> v.toDouble().let { d -> if (d % 1.0 == 0.0 && Math.abs(d) < 1e15) d.toLong() else d }
    else -> v
  }

  internal fun plain(v: Any?): Any? = when (v) {
    is ReadableMap -> v.toHashMap()
    is ReadableArray -> v.toArrayList()
    else -> v
  }
}
