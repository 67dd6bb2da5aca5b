// Stand-in for the phone and the JavaScript side (not part of the app): the start of README.
// Boots the app under Robolectric, then reads bridge calls `Module.method [json args]` from
// standard input, one a line, and prints each result and each device event. See README.
package com.obtarix.host

import kotlin.system.exitProcess
import org.json.JSONArray
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.Request
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

fun main() {
  // Robolectric builds its Android sandbox for a JUnit run, so the session runs as one.
  val result = JUnitCore().run(Request.method(AppSession::class.java, "run"))
  result.failures.forEach { System.err.println(it.trace) }
  exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class AppSession {
  @Test
  fun run() {
    Phone.boot()
    val host = Phone.host
    println("bundle ${host.jsBundleFilePath ?: "assets://index.android.bundle (built in)"}")
    println("modules ${host.nativeModules.joinToString(" ") { it.getName() }}")
    host.onDeviceEvent = { name, data -> synchronized(this) { println("event $name ${Answer.json(data)}") } }
    val call = Regex("""^\s*([A-Za-z0-9_]+)\.([A-Za-z0-9_]+)\s*(.*)$""")
    while (true) {
      val line = readLine() ?: break
      if (line.isBlank()) continue
      val m = call.find(line)
      if (m == null) {
        println("reject E_LINE not a call: Module.method [args]")
        continue
      }
      val (module, method, rest) = m.destructured
      val args = try { JSONArray(rest.ifBlank { "[]" }) } catch (e: Exception) {
        println("reject E_LINE arguments are not a JSON array"); continue
      }
      val answer = Phone.call(module, method, args)
      synchronized(this) { println(answer) }
    }
  }
}
