/*
 * SecureStore keeps values in the ybz_secure_store preferences under the caller's key, sealed and
 * Base64-encoded. The test reads the raw stored value to check the plaintext is absent, alters one
 * byte so that getItem fails with E_SECURE_READ, and checks removeItem makes the key read back as
 * null.
 */
package com.obtarix.secure

import android.content.Context
import android.util.Base64
import com.obtarix.call
import com.obtarix.host.Phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SecureStoreModuleTest {
  @Test
  fun sealsValuesAndRejectsATamperedOne() {
    Phone.boot()
    // A key never set reads as null, not as an error.
    assertNull(call("SecureStore.getItem", "token").value)
    assertEquals(true, call("SecureStore.setItem", "token", "s3cret-令牌").value)
    assertEquals("s3cret-令牌", call("SecureStore.getItem", "token").value)

    val prefs = Phone.app.getSharedPreferences("ybz_secure_store", Context.MODE_PRIVATE)
    val sealed = Base64.decode(prefs.getString("token", null), Base64.NO_WRAP)
    // ISO-8859-1 maps each byte to one character, so this searches the raw sealed bytes.
    assertFalse(String(sealed, Charsets.ISO_8859_1).contains("s3cret"))
    // Changing only the last byte is enough to make the read fail.
    sealed[sealed.size - 1] = (sealed.last() + 1).toByte()
    prefs.edit().putString("token", Base64.encodeToString(sealed, Base64.NO_WRAP)).commit()
    assertEquals("E_SECURE_READ", call("SecureStore.getItem", "token").code)

    call("SecureStore.removeItem", "token")
    assertNull(call("SecureStore.getItem", "token").value)
  }
}
