package com.obtarix

import com.obtarix.host.Answer
import com.obtarix.host.Phone
import android.os.Looper
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/** Sends "Module.method" with [args] through the bridge without waiting for the answer. */
fun send(target: String, vararg args: Any?): Answer = Answer().also {
  Phone.host.call(target.substringBefore('.'), target.substringAfter('.'), JSONArray(args.toList()), it)
}

/** Sends "Module.method" with [args] and waits for the answer. */
fun call(target: String, vararg args: Any?): Answer = send(target, *args).also { it.await(10_000) }

fun obj(vararg pairs: Pair<String, Any?>) = JSONObject(pairs.toMap())

/** The answer's value as JSON, the way JavaScript sees it. */
val Answer.json: JSONObject get() = JSONObject(Answer.json(value))

/** Runs what the main looper holds, as the phone's UI thread would. */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs [block] with the phone's locale set to the language [tag], then puts the old one back. */
fun inLocale(tag: String, block: () -> Unit) {
  val old = Locale.getDefault()
  Locale.setDefault(Locale.forLanguageTag(tag))
  try { block() } finally { Locale.setDefault(old) }
}
