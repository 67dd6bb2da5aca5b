package com.obtarix

import com.obtarix.host.Answer
import com.obtarix.host.Phone
import org.json.JSONArray
import org.json.JSONObject

/** Sends "Module.method" with [args] through the bridge without waiting for the answer. */
fun send(target: String, vararg args: Any?): Answer = Answer().also {
  Phone.host.call(target.substringBefore('.'), target.substringAfter('.'), JSONArray(args.toList()), it)
}

/** Sends "Module.method" with [args] and waits for the answer. */
fun call(target: String, vararg args: Any?): Answer = send(target, *args).also { it.await(10_000) }

fun obj(vararg pairs: Pair<String, Any?>) = JSONObject(pairs.toMap())

/** The answer's value as JSON, the way JavaScript sees it. */
val Answer.json: JSONObject get() = JSONObject(Answer.json(value))
