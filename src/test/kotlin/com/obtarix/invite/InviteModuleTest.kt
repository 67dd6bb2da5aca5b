/*
 * Boots MainActivity with an invite link and checks that Invite.takeLaunchInvite hands out the
 * launch code once and then null. Codes that arrive later through new intents are sent to
 * JavaScript as ybzInviteCode events, and the last one also becomes the next result of
 * takeLaunchInvite.
 */
package com.obtarix.invite

import android.content.Intent
import android.net.Uri
import com.obtarix.MainActivity
import com.obtarix.call
import com.obtarix.host.Phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InviteModuleTest {
  @Test
  fun launchCodeIsKeptUntilTakenAndLaterCodesAreEmitted() {
    val controller = Phone.boot(Intent(Intent.ACTION_VIEW, Uri.parse("ybz://invite?code=K7P2")))
    assertEquals("K7P2", call("Invite.takeLaunchInvite").value)
    // Taking the code clears it, so a second take gets null.
    assertNull(call("Invite.takeLaunchInvite").value)

    val events = mutableListOf<Pair<String, Any?>>()
    // The hook records every event the module emits from here on.
    Phone.host.onDeviceEvent = { name, data -> events += name to data }
    // The extra wins over the link; a blank extra falls through to it.
    controller.newIntent(Intent(Phone.app, MainActivity::class.java).putExtra("invite_code", "X9")
      .setData(Uri.parse("ybz://invite?code=LINK")))
    // The blank extra falls through to a link whose host is not invite, so this intent adds no
    // event.
    controller.newIntent(Intent(Phone.app, MainActivity::class.java).putExtra("invite_code", "")
      .setData(Uri.parse("ybz://other?code=NO")))
    assertEquals(listOf("ybzInviteCode" to "X9"), events)
    // The code delivered by event is also kept for the next take.
    assertEquals("X9", call("Invite.takeLaunchInvite").value)
  }
}
