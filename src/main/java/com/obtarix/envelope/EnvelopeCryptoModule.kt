/*
 * Gives JavaScript a per-session envelope cipher: newKeypair makes a local P-256 pair, derive
 * combines it with the server's public key via ECDH and HKDF-SHA256 into a 32-byte AES key, and
 * seal and open run AES-GCM over length-prefixed payloads padded to 64-byte multiples. Calls must
 * follow that order, and a new pair or reset drops the session key. Each failure rejects the
 * promise with a code for its step.
 */
package com.obtarix.envelope

import android.util.Base64
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * 信封加密原生模块：
 *  - ECDH(secp256r1) + HKDF-SHA256 → 会话密钥
 *  - AES-256-GCM，数据先按内容填到 64 字节的倍数（隐藏数据大小）
 */
class EnvelopeCryptoModule(private val ctx: ReactApplicationContext)
  : ReactContextBaseJavaModule(ctx) {

  override fun getName() = "EnvelopeCrypto"

  /**
   * Set by one bridge call and read by later ones; Volatile makes each write visible across
   * threads.
   */
  @Volatile private var kp: KeyPair? = null
  @Volatile private var key: ByteArray? = null

  /** 生成本机 secp256r1 密钥对并清掉旧会话密钥；返回 base64 公钥（X.509）。 */
  @ReactMethod
  fun newKeypair(promise: Promise) {
    try {
      val g = KeyPairGenerator.getInstance("EC")
      g.initialize(ECGenParameterSpec("secp256r1"))
      val pair = g.generateKeyPair()
      kp = pair
      // The old session key belongs to the old pair, so seal and open fail until derive runs
      // again.
      key = null
      promise.resolve(Base64.encodeToString(pair.public.encoded, Base64.NO_WRAP))
    } catch (e: Exception) {
      promise.reject(E_KEYPAIR, e.message ?: "生成本机加密密钥失败")
    }
  }

  /** ECDH 派生会话密钥：入参服务端公钥 base64。 */
  @ReactMethod
  fun derive(serverPubB64: String, promise: Promise) {
    try {
      val pair = kp ?: throw IllegalStateException("还没有本机密钥对")
      val sbytes = Base64.decode(serverPubB64, Base64.NO_WRAP)
      // Lengths outside 60 to 200 bytes are refused before the key parser sees them.
      if (sbytes.size < 60 || sbytes.size > 200) throw IllegalArgumentException("服务端公钥格式不对")
      val serverPub = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(sbytes))
      val ka = KeyAgreement.getInstance("ECDH")
      ka.init(pair.private)
      ka.doPhase(serverPub, true)
      val shared = ka.generateSecret()
      // HKDF-SHA256：extract（盐=32×0x00）+ expand（info="ybz-envelope-v1"，输出 32 字节）
      key = hkdfSha256(shared, "ybz-envelope-v1".toByteArray(Charsets.UTF_8), 32)
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject(E_DERIVE, e.message ?: "派生会话密钥失败")
    }
  }

  /** 明文 → 填充 → AES-256-GCM → 线格式 nonce(12)||tag(16)||ct。入参/出参 base64。 */
  @ReactMethod
  fun seal(plainB64: String, promise: Promise) {
    try {
      val sessionKey = key ?: throw IllegalStateException("还没有会话密钥")
      val pt = pad(Base64.decode(plainB64, Base64.NO_WRAP))
      // A fresh random 12-byte nonce per call, since the same key serves every seal in a session.
      val iv = ByteArray(12); SecureRandom().nextBytes(iv)
      val c = Cipher.getInstance("AES/GCM/NoPadding")
      c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(sessionKey, "AES"), GCMParameterSpec(128, iv))
      val ct = c.doFinal(pt) // ct||tag，tag 是最后 16 字节
      // GCM adds only the tag, so n equals the padded length: a 10-byte plaintext pads to 64 and
      // yields a 92-byte output.
      val n = ct.size - 16
      val out = ByteArray(12 + 16 + n)
      // 线格式：nonce(12) || tag(16) || ciphertext
      System.arraycopy(iv, 0, out, 0, 12)
      System.arraycopy(ct, n, out, 12, 16)
      System.arraycopy(ct, 0, out, 28, n)
      promise.resolve(Base64.encodeToString(out, Base64.NO_WRAP))
    } catch (e: Exception) {
      promise.reject(E_SEAL, e.message ?: "加密失败")
    }
  }

  /** 线格式 base64 → AES-256-GCM 解密 → 去填充 → 明文 base64。 */
  @ReactMethod
  fun open(cipherB64: String, promise: Promise) {
    try {
      val sessionKey = key ?: throw IllegalStateException("还没有会话密钥")
      val buf = Base64.decode(cipherB64, Base64.NO_WRAP)
      // 至少 nonce + tag + 一个填充块
      if (buf.size < 12 + 16 + BUCKET) throw IllegalArgumentException("密文太短")
      val iv = buf.copyOfRange(0, 12)
      val tag = buf.copyOfRange(12, 28)
      val ctNt = buf.copyOfRange(28, buf.size)
      // The JCE GCM cipher expects the tag after the ciphertext, so the wire order is put back to
      // ct||tag.
      val ctTag = ByteArray(ctNt.size + 16)
      System.arraycopy(ctNt, 0, ctTag, 0, ctNt.size)
      System.arraycopy(tag, 0, ctTag, ctNt.size, 16)
      val c = Cipher.getInstance("AES/GCM/NoPadding")
      c.init(Cipher.DECRYPT_MODE, SecretKeySpec(sessionKey, "AES"), GCMParameterSpec(128, iv))
      // A changed byte, wrong nonce or wrong key makes doFinal throw, which rejects with
      // E_ENVELOPE_OPEN.
      val pt = c.doFinal(ctTag)
      promise.resolve(Base64.encodeToString(unpad(pt), Base64.NO_WRAP))
    } catch (e: Exception) {
      promise.reject(E_OPEN, e.message ?: "解密失败")
    }
  }

  /**
   * Clears both the pair and the key, so derive, seal and open fail until newKeypair and derive
   * run again.
   */
  @ReactMethod
  fun reset(promise: Promise) { kp = null; key = null; promise.resolve(true) }

  /** 明文按 [2字节长度][内容]，填到 64 字节的倍数（≥64）。 */
  private fun pad(buf: ByteArray): ByteArray {
    // The two length bytes hold at most 65535, so a longer plaintext is refused rather than cut.
    if (buf.size > 0xffff) throw IllegalArgumentException("明文太长")
    // Rounds prefix plus content up to a multiple of 64: 10 or 62 bytes give 64, 63 gives 128, and
    // empty gives 64; bytes after the content stay zero.
    val total = BUCKET * ((buf.size + 2 + BUCKET - 1) / BUCKET)
    val out = ByteArray(total)
    out[0] = ((buf.size shr 8) and 0xff).toByte()
    out[1] = (buf.size and 0xff).toByte()
    System.arraycopy(buf, 0, out, 2, buf.size)
    return out
  }

  private fun unpad(buf: ByteArray): ByteArray {
    if (buf.size < BUCKET) throw IllegalArgumentException("填充损坏")
    // Reads the big-endian length that pad wrote into the first two bytes; bytes after the content
    // are dropped.
    val n = ((buf[0].toInt() and 0xff) shl 8) or (buf[1].toInt() and 0xff)
    // A length larger than the buffer holds is refused instead of reading past its end.
    if (n > buf.size - 2) throw IllegalArgumentException("填充损坏")
    return buf.copyOfRange(2, 2 + n)
  }

  /** 手写 HKDF-SHA256（RFC 5869）：extract + 单块 expand。 */
  private fun hkdfSha256(ikm: ByteArray, info: ByteArray, length: Int): ByteArray {
    val mac = Mac.getInstance("HmacSHA256")
    mac.init(SecretKeySpec(ByteArray(32), "HmacSHA256")) // extract：盐 = 32 字节 0
    val prk = mac.doFinal(ikm) // PRK
    mac.init(SecretKeySpec(prk, "HmacSHA256"))
    mac.update(info); mac.update(1.toByte()) // expand：T(1) = HMAC(PRK, info||0x01)
    // One HMAC-SHA256 block gives 32 bytes, which covers the 32 that derive asks for.
    return mac.doFinal().copyOf(length)
  }

  private companion object {
    private const val BUCKET = 64
    private const val E_KEYPAIR = "E_ENVELOPE_KEYPAIR"
    private const val E_DERIVE = "E_ENVELOPE_DERIVE"
    private const val E_SEAL = "E_ENVELOPE_SEAL"
    private const val E_OPEN = "E_ENVELOPE_OPEN"
  }
}
