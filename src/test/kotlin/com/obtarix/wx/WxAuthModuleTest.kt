/*
 * Checks that WeChat login fails as not configured and leaves no pending request behind. It also
 * checks that the entry activity, started without a WeChat result, finishes at once.
 */
package com.obtarix.wx

import android.content.Intent
import com.obtarix.call
import com.obtarix.host.Phone
import com.obtarix.wxapi.WXEntryActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WxAuthModuleTest {
  @Test
  fun loginIsNotConfiguredAndNothingWaits() {
    Phone.boot()
    assertEquals("E_WX_NOT_CONFIGURED", call("WxAuth.sendAuth").code)
    call("WxAuth.cancelAuth")
    // cancelAuth with nothing pending must still leave the shared pending slot null.
    assertNull(WxAuthModule.pending)
  }

  @Test
  fun entryActivityWithoutAWeChatResultFinishes() {
    val entry = Robolectric.buildActivity(WXEntryActivity::class.java, Intent()).create().get()
    assertTrue(entry.isFinishing)
  }
}
