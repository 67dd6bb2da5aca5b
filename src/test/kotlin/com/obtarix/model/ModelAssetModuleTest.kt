/*
 * Checks that ModelAsset.path reports the intent model bundled in the app's assets, copied out to
 * a file, with source "asset", until ModelStore holds an installed model of that kind. After
 * ModelStore.put the reply switches to source "ota" with the stored version and the installed
 * file's absolute path.
 */
package com.obtarix.model

import com.obtarix.call
import com.obtarix.host.Phone
import com.obtarix.json
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ModelAssetModuleTest {
  @Test
  fun handsOutTheBundledModelUntilAnOtaOneIsInstalled() {
    Phone.boot()
    val asset = call("ModelAsset.path").json
    assertEquals("asset", asset.getString("source"))
    val copy = File(asset.getString("path"))
    // The copied file must match the asset byte for byte.
    assertEquals(Phone.app.assets.open("models/intent.gguf").readBytes().toList(), copy.readBytes().toList())
    // Removing the intent entry from the store must not delete the copied asset file.
    ModelStore.remove(Phone.app, ModelStore.KIND_INTENT)
    assertTrue("remove leaves the bundled copy", copy.isFile)

    val ota = File(ModelStore.dir(Phone.app), "intent-v2.gguf").apply { writeText("model") }
    // The size 5 matches the five bytes of "model" written just above.
    ModelStore.put(Phone.app, ModelStore.KIND_INTENT, "v2", ota, 5, "00")
    val r = call("ModelAsset.path").json
    assertEquals("ota", r.getString("source"))
    assertEquals("v2", r.getString("version"))
    assertEquals(ota.absolutePath, r.getString("path"))
  }
}
