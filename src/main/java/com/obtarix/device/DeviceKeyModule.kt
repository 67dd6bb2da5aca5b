/*
 * Gives JavaScript a device identity backed by an EC P-256 key pair in AndroidKeyStore under a
 * single alias. generate first looks for an existing private-key entry and returns its public key.
 * Otherwise it tries StrongBox-backed generation on API 28+, then ordinary generation, whose
 * security level hardwareTier reads back from KeyInfo. The tier is cached in private
 * SharedPreferences, so later calls report it without inspecting the key again. Each successful
 * result carries the Base64 public key, the tier and the value of DeviceBucket.hash64.
 */
package com.obtarix.device

import android.content.Context
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.util.Base64
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.obtarix.ota.DeviceBucket
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PublicKey
import java.security.spec.ECGenParameterSpec

/**
 * 设备身份 = AndroidKeyStore 里的 EC P-256 密钥对（设备私钥不出 TEE/StrongBox）。
 *
 * 阶梯：StrongBox → TEE(hardware-backed) → software，如实上报 tier。
 * 公钥 = Base64(X.509 SubjectPublicKeyInfo) 的 getEncoded()。
 *
 * 首次使用静默生成，不弹生物识别（KeyGenParameterSpec.setUserAuthenticationRequired(false)）。
 *
 * 密钥已存在 → 直接返回已有公钥，只首次生成。
 */
class DeviceKeyModule(private val ctx: ReactApplicationContext) : ReactContextBaseJavaModule(ctx) {

  /**
   * Name under which JavaScript finds this module.
   */
  override fun getName(): String = "DeviceKey"

  /**
   * generate, tryGenerate and hardwareTier all work on the one entry named by ALIAS; PREFS and
   * KEY_TIER hold the cached tier.
   */
  private companion object {
    const val ALIAS = "ybz_device_key"
    const val ANDROID_KEYSTORE = "AndroidKeyStore"
    const val PREFS = "ybz_device_key_prefs"
    const val KEY_TIER = "tier"
    const val TIER_SOFTWARE = "software"
    const val TIER_TEE = "tee"
    const val TIER_STRONGBOX = "strongbox"
    const val E_KEY = "E_DEVICE_KEY"
  }

  @ReactMethod
  fun generate(promise: Promise) {
    // Any lookup failure counts as "no key", so generation is attempted instead of rejecting.
    val existing = try {
      loadStore().getEntry(ALIAS, null) as? KeyStore.PrivateKeyEntry
    } catch (_: Exception) {
      null
    }
    try {
      if (existing != null) {
        // The tier comes from prefs, or is derived again from the stored key when prefs hold none.
        promise.resolve(result(existing.certificate.publicKey, readTier()))
        return
      }
      // 首次：优先 StrongBox（A28+），不行降 TEE(hardware)，再不行 software。
      var pub: PublicKey? = null
      var tier = TIER_SOFTWARE
      // setIsStrongBoxBacked exists only from API 28 (P), so StrongBox is not attempted below
      // that.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        pub = tryGenerate(strongBox = true)
        if (pub != null) tier = TIER_STRONGBOX
      }
      if (pub == null) {
        pub = tryGenerate(strongBox = false)
        if (pub != null) tier = hardwareTier() // TEE 或 software（普通软件 keystore 返回 software）
      }
      if (pub == null) {
        promise.reject(E_KEY, "这台手机的密钥库用不了，暂时存不了设备密钥")
        return
      }
      // The tier is saved only after a key exists, so readTier finds it on later calls.
      saveTier(tier)
      promise.resolve(result(pub, tier))
    } catch (e: Exception) {
      promise.reject(E_KEY, e.message ?: "生成设备密钥失败")
    }
  }

  /** 生成 EC P-256 签名/验签密钥对（SHA-256 摘要），无需用户认证。失败返回 null（不抛）。 */
  private fun tryGenerate(strongBox: Boolean): PublicKey? {
    return try {
      val kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, ANDROID_KEYSTORE)
      val builder = KeyGenParameterSpec.Builder(
        ALIAS,
        KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY,
      )
        .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
        .setDigests(KeyProperties.DIGEST_SHA256)
        .setUserAuthenticationRequired(false) // 静默，不弹生物识别
      // The SDK check is repeated so the builder call is never made below API 28, whatever the
      // caller passes.
      if (strongBox && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        builder.setIsStrongBoxBacked(true)
      }
      kpg.initialize(builder.build())
      // Only the public half is returned; the private key stays in the keystore under ALIAS.
      kpg.generateKeyPair().public
    } catch (_: Exception) {
      // 清掉可能半写入的 alias
      runCatching { loadStore().deleteEntry(ALIAS) }
      null
    }
  }

  /** 判定硬件等级：StrongBox(>=S) 或 TEE(hardware-backed) 或 software。 */
  private fun hardwareTier(): String {
    return try {
      val entry = loadStore().getEntry(ALIAS, null) as? KeyStore.PrivateKeyEntry
      // No entry or no private key is reported as software.
      val priv = entry?.privateKey ?: return TIER_SOFTWARE
      val factory = KeyFactory.getInstance(priv.algorithm, ANDROID_KEYSTORE)
      val info = factory.getKeySpec(priv, KeyInfo::class.java)
      // The StrongBox security level is read only from API 31 (S); below that, any key in secure
      // hardware reports tee.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
        info.securityLevel == KeyProperties.SECURITY_LEVEL_STRONGBOX) {
        TIER_STRONGBOX
      } else if (info.isInsideSecureHardware) {
        TIER_TEE
      } else {
        TIER_SOFTWARE
      }
    } catch (_: Exception) {
      // Any failure reading KeyInfo also yields software.
      TIER_SOFTWARE
    }
  }

  /**
   * NO_WRAP gives the X.509-encoded public key as a single-line Base64 string.
   */
  private fun result(pub: PublicKey, tier: String) = Arguments.createMap().apply {
    putString("publicKey", Base64.encodeToString(pub.encoded, Base64.NO_WRAP))
    putString("tier", tier)
    putString("deviceId", DeviceBucket.hash64(ctx))
  }

  /**
   * AndroidKeyStore is loaded with a null parameter, since it takes no stream or password.
   */
  private fun loadStore(): KeyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }

  private fun prefs() = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
  private fun saveTier(tier: String) = prefs().edit().putString(KEY_TIER, tier).apply()
  /**
   * When no tier was cached, the fallback answer is derived from the key but not saved.
   */
  private fun readTier(): String = prefs().getString(KEY_TIER, null) ?: hardwareTier()
}
