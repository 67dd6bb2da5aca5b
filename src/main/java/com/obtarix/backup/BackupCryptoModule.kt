/*
 * Exposes promise-based helpers to React Native JavaScript under the name "BackupCrypto": random
 * bytes, password key derivation, AES-GCM sealing and opening, and SHA-256 hashing. All binary
 * data goes in and out as unwrapped Base64 strings. seal and open accept only keys that decode to
 * exactly 32 bytes, so a key from pbkdf2 works with them only when 256 bits are requested. One
 * SecureRandom supplies both randomBytes output and the seal nonces. Every method either resolves
 * its promise or rejects it with one of the companion error codes.
 */
package com.obtarix.backup

import android.util.Base64
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * 自动备份的密码学——走系统 JCA。
 *
 * 用的是 JDK 自带的 PBKDF2WithHmacSHA256/SHA1 和 AES/GCM/NoPadding，不需要第三方依赖：
 *   - randomBytes(n)              → Base64
 *   - pbkdf2(pass, saltB64, iter, bits) → { key: Base64, kdf: 算法名 }
 *   - seal(keyB64, plainB64, aad)       → 密文 Base64（前 12 字节是 nonce，后跟密文+tag）
 *   - open(keyB64, cipherB64, aad)      → 明文 Base64；认证码对不上就 reject（篡改或口令错）
 *   - sha256(plainB64)                  → 小写 hex
 *
 * 数据都走 Base64 字符串。
 */
class BackupCryptoModule(private val ctx: ReactApplicationContext) :
  ReactContextBaseJavaModule(ctx) {

  /**
   * Shared by randomBytes and by the nonce generation in seal.
   */
  private val rnd = SecureRandom()

  override fun getName(): String = "BackupCrypto"

  @ReactMethod
  fun randomBytes(n: Int, promise: Promise) {
    try {
      // Out-of-range sizes are clamped rather than rejected. For example, n = 0 yields 1 byte and
      // n = 1000 yields 256 bytes.
      val size = n.coerceIn(1, 256)
      val buf = ByteArray(size)
      rnd.nextBytes(buf)
      promise.resolve(b64(buf))
    } catch (e: Exception) {
      promise.reject(E_RANDOM, e.message ?: "随机数失败")
    }
  }

  /** 用密码 + 盐派生 AES 密钥。 */
  @ReactMethod
  fun pbkdf2(password: String, saltB64: String, iterations: Int, bits: Int, promise: Promise) {
    try {
      if (password.isEmpty()) { promise.reject(E_ARG, "恢复码为空"); return }
      // The iteration count is clamped silently, so 5000 becomes 10000. Deriving again gives the
      // same key only when the same iterations value is passed again.
      val iter = iterations.coerceIn(10_000, 2_000_000)
      // The key size is clamped to 128..512 bits. Only 256 bits gives the 32-byte key that seal
      // and open require; 128 bits gives 16 bytes, which seal rejects.
      val keyBits = bits.coerceIn(128, 512)
      val salt = unb64(saltB64)
      val spec = PBEKeySpec(password.toCharArray(), salt, iter, keyBits)
      // Any exception on the SHA-256 path falls back to SHA-1. The two algorithms give different
      // keys for the same inputs, so the returned kdf name tells the caller which one produced the
      // key.
      val (key, kdf) = try {
        val f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        f.generateSecret(spec).encoded to "pbkdf2-sha256"
      } catch (e: Exception) {
        // 没有 SHA-256 版：降到 SHA-1
        val f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
        f.generateSecret(spec).encoded to "pbkdf2-sha1"
      }
      // Wipes the spec's internal copy of the password characters once derivation has succeeded.
      spec.clearPassword()
      val out = Arguments.createMap()
      out.putString("key", b64(key))
      out.putString("kdf", kdf)
      promise.resolve(out)
    } catch (e: Exception) {
      promise.reject(E_KDF, e.message ?: "派生失败")
    }
  }

  /** AES-GCM 加密。 */
  @ReactMethod
  fun seal(keyB64: String, plainB64: String, aad: String, promise: Promise) {
    try {
      val key = unb64(keyB64)
      // Only AES-256 keys are accepted here.
      if (key.size != 32) { promise.reject(E_ARG, "密钥必须是 32 字节"); return }
      val nonce = ByteArray(12)
      // A fresh random 12-byte nonce is drawn on each call and stored in front of the output, so
      // open can recover it.
      rnd.nextBytes(nonce)
      val cipher = Cipher.getInstance("AES/GCM/NoPadding")
      cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
      // The aad string is bound into the tag, so open must be given the identical string or
      // authentication fails.
      cipher.updateAAD(aad.toByteArray(Charsets.UTF_8))
      val ct = cipher.doFinal(unb64(plainB64))
      // 密文结构：nonce(12) || ciphertext || tag(末 16 字节在 ct 里)
      val out = ByteArray(12 + ct.size)
      // Example: 100 plaintext bytes give a ct of 116 bytes (data plus a 16-byte tag), so the
      // output is 128 bytes.
      System.arraycopy(nonce, 0, out, 0, 12)
      System.arraycopy(ct, 0, out, 12, ct.size)
      promise.resolve(b64(out))
    } catch (e: Exception) {
      promise.reject(E_SEAL, e.message ?: "加密失败")
    }
  }

  /** AES-GCM 解密。认证码对不上整个 decrypt 就抛错——这正是要的门禁：改了/口令错，绝不给你半截明文。 */
  @ReactMethod
  fun open(keyB64: String, cipherB64: String, aad: String, promise: Promise) {
    try {
      val key = unb64(keyB64)
      if (key.size != 32) { promise.reject(E_ARG, "密钥必须是 32 字节"); return }
      val packed = unb64(cipherB64)
      // 28 bytes is the smallest valid input: a 12-byte nonce plus a 16-byte tag around an empty
      // plaintext.
      if (packed.size < 12 + 16) { promise.reject(E_OPEN, "密文太短"); return }
      val nonce = packed.copyOfRange(0, 12)
      val ct = packed.copyOfRange(12, packed.size)
      val cipher = Cipher.getInstance("AES/GCM/NoPadding")
      cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
      cipher.updateAAD(aad.toByteArray(Charsets.UTF_8))
      val plain = cipher.doFinal(ct)  // 口令错 / 被篡改 → AEADBadTagException
      promise.resolve(b64(plain))
    } catch (e: Exception) {
      // Every exception here, including malformed Base64, is reported as the same
      // wrong-code-or-tampered message.
      promise.reject(E_OPEN, "解密失败：恢复码不对，或这份备份被改过")
    }
  }

  /** SHA-256 摘要。返回小写 hex。 */
  @ReactMethod
  fun sha256(plainB64: String, promise: Promise) {
    try {
      val md = MessageDigest.getInstance("SHA-256")
      val h = md.digest(unb64(plainB64))
      // Each byte becomes two lowercase hex digits, so the 32-byte digest becomes 64 characters.
      promise.resolve(h.joinToString("") { "%02x".format(it) })
    } catch (e: Exception) {
      promise.reject(E_HASH, e.message ?: "摘要失败")
    }
  }

  private fun b64(b: ByteArray): String = Base64.encodeToString(b, Base64.NO_WRAP)

  /**
   * Invalid Base64 throws IllegalArgumentException, which each caller's try block turns into its
   * own error code.
   */
  private fun unb64(s: String): ByteArray = Base64.decode(s, Base64.NO_WRAP)

  companion object {
    // PBKDF2 默认 12 万轮。
    const val DEFAULT_ITER = 120_000
    private const val E_ARG = "E_BK_ARG"
    private const val E_RANDOM = "E_BK_RANDOM"
    private const val E_KDF = "E_BK_KDF"
    private const val E_SEAL = "E_BK_SEAL"
    private const val E_OPEN = "E_BK_OPEN"
    private const val E_HASH = "E_BK_HASH"
  }
}
