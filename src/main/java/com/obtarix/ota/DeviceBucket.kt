/*
 * Turns the device into a stable seed and then into a percentage bucket that decides whether an
 * update rollout includes it. seedOf uses ANDROID_ID, or package name plus build fingerprint when
 * that ID is null, empty or equals BAD_ANDROID_ID. of and hash64 both hash this seed with SHA-256.
 */
package com.obtarix.ota

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.security.MessageDigest

internal object DeviceBucket {

    private const val BAD_ANDROID_ID = "9774d56d682e549c"

    fun seedOf(ctx: Context): String {
        val anid = runCatching {
            Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID)
        }.getOrNull()
        return if (anid.isNullOrEmpty() || anid == BAD_ANDROID_ID) {
            "${ctx.packageName}|${Build.FINGERPRINT}"
        } else {
            anid
        }
    }

    fun inRollout(ctx: Context, rollout: Int): Boolean {
        // Rollout 30 admits buckets 0..29, about 30% of devices.
        val r = rollout.coerceIn(0, 100)
        return when {
            r >= 100 -> true
            r <= 0 -> false
            else -> of(ctx) < r
        }
    }

    // Stable bucket in 0..99 derived from the first 8 digest bytes
    fun of(ctx: Context): Int {
        val h = MessageDigest.getInstance("SHA-256")
            .digest(seedOf(ctx).toByteArray(Charsets.UTF_8))
        var v = 0L
        for (i in 0 until 8) v = (v shl 8) or (h[i].toLong() and 0xFF)
        // Shifting right by one clears the sign bit, so the remainder always lies in 0..99.
        return ((v ushr 1) % 100L).toInt()
    }

    fun hash64(ctx: Context): String {
        val h = MessageDigest.getInstance("SHA-256")
            .digest(seedOf(ctx).toByteArray(Charsets.UTF_8))
        val sb = StringBuilder(64)
        for (b in h) {
            val byte = b.toInt() and 0xFF
            // Pads single-digit bytes, so 0x0a gives "0a" and the result is always 64 characters.
            if (byte < 0x10) sb.append('0')
            sb.append(Integer.toHexString(byte))
        }
        return sb.toString()
    }
}
