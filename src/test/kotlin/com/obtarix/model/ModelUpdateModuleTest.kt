/*
 * Runs ModelUpdate.apply against a local HTTPS server that serves a 3 MiB model. spec builds a
 * valid request from the model's real SHA-256 and size, and its extra pairs replace single fields.
 * One test leaves a partial download behind to check the resumed request, progress events, status,
 * rollback and remove; the other walks through each validation error and checks that a second
 * apply is refused while one is running.
 */
package com.obtarix.model

import com.obtarix.LocalServer
import com.obtarix.call
import com.obtarix.host.Phone
import com.obtarix.json
import com.obtarix.obj
import com.obtarix.ota.OtaBundle
import com.obtarix.send
import java.io.File
import java.util.concurrent.CountDownLatch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ModelUpdateModuleTest {
  private val server = LocalServer(https = true)
  /**
   * 3 * 1024 * 1024 = 3145728 bytes, cycling through 0..250 so the content is not uniform.
   */
  private val model = ByteArray(3 * 1024 * 1024) { (it % 251).toByte() }
  // The URL check wants a Tencent Cloud host; src/test/hosts points this one at the local server.
  private val url = server.base.replace("127.0.0.1", "models.myqcloud.com") + "/intent-v2.gguf"

  init {
    Phone.boot()
    server.files["/intent-v2.gguf"] = model
  }

  @After fun stop() = server.close()

  /**
   * The override pairs come after the defaults, and the tests rely on them replacing the default
   * of the same key.
   */
  private fun spec(vararg over: Pair<String, Any?>) =
    obj("kind" to "intent", "url" to url, "sha256" to OtaBundle.sha256(model), "size" to model.size, "version" to "v2", *over)

  @Test
  fun appliesAResumedDownloadAndReportsIt() {
    // A .part file named kind-version holding the first 1000 bytes makes the download resume at
    // byte 1000.
    File(ModelStore.dir(Phone.app), "intent-v2.part").writeBytes(model.copyOf(1000))
    val progress = mutableListOf<Any?>()
    Phone.host.onDeviceEvent = { name, data -> if (name == "ModelUpdateProgress") progress += data }
    val r = call("ModelUpdate.apply", spec()).json
    // The only request the server sees asks for the rest from byte 1000, so the file is not
    // fetched again from the start.
    assertEquals(listOf("/intent-v2.gguf bytes=1000-"), server.requests)
    assertEquals(model.toList(), File(r.getString("path")).readBytes().toList())
    // A 3 MiB download reports progress at least three times.
    assertTrue(progress.size >= 3)
    val status = call("ModelUpdate.status").json
    assertEquals("ota", status.getString("source"))
    assertEquals("v2", status.getJSONObject("models").getJSONObject("intent").getString("version"))

    // Rollback drops the OTA intent model, so status reports the bundled asset again.
    assertEquals(true, call("ModelUpdate.rollback").value)
    assertEquals("asset", call("ModelUpdate.status").json.getString("source"))
    // A persona model is installed from the same file only so that remove has something to remove.
    call("ModelUpdate.apply", spec("kind" to "persona"))
    assertEquals(true, call("ModelUpdate.remove", "persona").value)
    assertTrue(call("ModelUpdate.status").json.getJSONObject("models").isNull("persona"))
    assertTrue(call("ModelUpdate.capabilities").json.getDouble("totalRamMb") >= 0)
  }

  @Test
  fun badSpecsAndASecondApplyReject() {
    assertEquals("E_MODEL_KIND", call("ModelUpdate.apply", spec("kind" to "chat")).code)
    // A plain http URL is refused even on an allowed host.
    assertEquals("E_MODEL_URL", call("ModelUpdate.apply", spec("url" to "http://x.myqcloud.com/a")).code)
    // The allowed suffix in the path does not count; the host itself is checked.
    assertEquals("E_MODEL_URL", call("ModelUpdate.apply", spec("url" to server.base + "/.myqcloud.com/intent-v2.gguf")).code)
    // A digest that is not 64 hex characters is refused.
    assertEquals("E_MODEL_SHA", call("ModelUpdate.apply", spec("sha256" to "abc")).code)
    // A version with path separators is refused.
    assertEquals("E_MODEL_VERSION", call("ModelUpdate.apply", spec("version" to "../v2")).code)
    // A well-formed digest that does not match the file is refused with the same code.
    assertEquals("E_MODEL_SHA", call("ModelUpdate.apply", spec("sha256" to "0".repeat(64))).code)
    // A declared size that does not match the file is refused.
    assertEquals("E_MODEL_SIZE", call("ModelUpdate.apply", spec("size" to 5)).code)

    // The gate holds the server's replies so the first apply stays in flight.
    val gate = CountDownLatch(1).also { server.gate = it }
    val asked = server.requests.size
    val first = send("ModelUpdate.apply", spec())
    // Waiting for the server to log a new request proves the first apply has really started before
    // the second call.
    while (server.requests.size == asked) Thread.sleep(10)
    assertEquals("E_MODEL_BUSY", call("ModelUpdate.apply", spec()).code)
    gate.countDown()
    first.await(10_000)
    // Opening the gate lets the first apply finish normally.
    assertEquals("v2", first.json.getString("version"))
  }
}
