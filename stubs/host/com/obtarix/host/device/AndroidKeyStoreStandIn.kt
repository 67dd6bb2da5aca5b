// Stand-in for the phone's AndroidKeyStore JCA provider, which Robolectric lacks (a device part,
// not rebuilt): keys live in memory in software, no StrongBox. See README, "Stand-ins".
package com.obtarix.host.device

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyFactorySpi
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.security.spec.KeySpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

/** "AndroidKeyStore": the key store, EC key pairs, AES keys and KeyInfo of a key, in software. */
class AndroidKeyStoreStandIn : Provider("AndroidKeyStore", "1.0", "software stand-in for the phone's key store") {
  /**
   * Each entry carries only the creation date set here, with no alias parameters such as purposes
   * or validity kept.
   */
  private class Entry(val key: Key, val cert: Certificate?, val created: Date = Date())

  /**
   * Keys live only in this map, so they vanish with this provider object, whereas the phone's
   * store keeps them across restarts of the app.
   */
  private val held = ConcurrentHashMap<String, Entry>()

  init {
    service("KeyStore", "AndroidKeyStore") { Store() }
    service("KeyPairGenerator", "EC") { EcGenerator() }
    service("KeyGenerator", "AES") { AesGenerator() }
    service("KeyFactory", "EC") { Infos() }
  }

  private fun service(type: String, algorithm: String, make: () -> Any) =
    putService(object : Service(this, type, algorithm, "${javaClass.name}.$type", null, null) {
      override fun newInstance(constructorParameter: Any?) = make()
    })

  /** A certificate that only carries the public key, as the key store's self-signed one does. */
  private class KeyCertificate(private val pub: PublicKey) : Certificate("X.509") {
    // Gives the public key's encoding, not a DER X.509 certificate as the phone's self-signed one
    // does, and this certificate cannot verify anything.
    override fun getEncoded(): ByteArray = pub.encoded
    override fun verify(key: PublicKey) = throw UnsupportedOperationException()
    override fun verify(key: PublicKey, sigProvider: String) = throw UnsupportedOperationException()
    override fun toString() = "key store certificate of $pub"
    override fun getPublicKey() = pub
  }

  private fun spec(params: AlgorithmParameterSpec?) =
    params as? KeyGenParameterSpec ?: throw java.security.InvalidAlgorithmParameterException("KeyGenParameterSpec needed")

  private inner class EcGenerator : KeyPairGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null

    override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("KeyGenParameterSpec needed")

    override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) { spec = spec(params) }

    override fun generateKeyPair(): KeyPair {
      val s = spec ?: throw IllegalStateException("not initialized")
      if (s.isStrongBoxBacked) throw StrongBoxUnavailableException("no StrongBox on this device")
      val gen = KeyPairGenerator.getInstance("EC")
      // The spec's key size is not read: without an algorithm spec every pair is on secp256r1,
      // where the phone's store picks the curve from the key size.
      gen.initialize(s.algorithmParameterSpec ?: ECGenParameterSpec("secp256r1"))
      // The held and returned keys are plain software keys whose encoding can be read, unlike the
      // phone's store, whose private keys give none.
      return gen.generateKeyPair().also { held[s.keystoreAlias] = Entry(it.private, KeyCertificate(it.public)) }
    }
  }

  private inner class AesGenerator : KeyGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null

    override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("KeyGenParameterSpec needed")
    override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("KeyGenParameterSpec needed")
    override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) { spec = spec(params) }

    override fun engineGenerateKey(): SecretKey {
      val s = spec ?: throw IllegalStateException("not initialized")
      val gen = KeyGenerator.getInstance("AES")
      gen.init(if (s.keySize > 0) s.keySize else 256)
      return gen.generateKey().also { held[s.keystoreAlias] = Entry(it, null) }
    }
  }

  /** KeyInfo of a key held here: a software key outside secure hardware. */
  private inner class Infos : KeyFactorySpi() {
    override fun engineGeneratePublic(keySpec: KeySpec?) = throw UnsupportedOperationException()
    override fun engineGeneratePrivate(keySpec: KeySpec?) = throw UnsupportedOperationException()
    override fun engineTranslateKey(key: Key?) = throw UnsupportedOperationException()

    @Suppress("UNCHECKED_CAST")
    override fun <T : KeySpec?> engineGetKeySpec(key: Key?, keySpec: Class<T>?): T {
      if (keySpec != KeyInfo::class.java) throw java.security.spec.InvalidKeySpecException("only KeyInfo")
      val alias = held.entries.firstOrNull { it.value.key == key }?.key
        ?: throw java.security.InvalidKeyException("not a key of this store")
      // Every key gets the same fixed KeyInfo, whatever its real type, size or purposes: 256 bits,
      // sign and verify, SHA-256, software level.
      return KeyInfo(
        alias, false, KeyProperties.ORIGIN_GENERATED, 256, null, null, null,
        KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY, arrayOf(), arrayOf(),
        arrayOf(KeyProperties.DIGEST_SHA256), arrayOf(), false, 0, 0, false, false, false, false,
        false, false, KeyProperties.SECURITY_LEVEL_SOFTWARE, -1,
      ) as T
    }
  }

  private inner class Store : KeyStoreSpi() {
    override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
    override fun engineGetKey(alias: String, password: CharArray?): Key? = held[alias]?.key
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = held[alias]?.cert?.let { arrayOf(it) }
    override fun engineGetCertificate(alias: String): Certificate? = held[alias]?.cert
    override fun engineGetCreationDate(alias: String): Date? = held[alias]?.created
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
      held[alias] = Entry(key, chain?.firstOrNull())
    }
    override fun engineSetKeyEntry(alias: String, key: ByteArray?, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
    override fun engineSetCertificateEntry(alias: String, cert: Certificate?) = throw UnsupportedOperationException()
    override fun engineDeleteEntry(alias: String) { held.remove(alias) }
    override fun engineAliases(): Enumeration<String> = Collections.enumeration(held.keys.toList())
    override fun engineContainsAlias(alias: String) = held.containsKey(alias)
    override fun engineSize() = held.size
    override fun engineIsKeyEntry(alias: String) = held.containsKey(alias)
    override fun engineIsCertificateEntry(alias: String) = false
    override fun engineGetCertificateAlias(cert: Certificate?): String? = held.entries.firstOrNull { it.value.cert == cert }?.key

    /** The phone's key store hands out its keys without a password. */
    override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? {
      val e = held[alias] ?: return null
      return when (val k = e.key) {
        is PrivateKey -> KeyStore.PrivateKeyEntry(k, arrayOf(e.cert!!))
        is SecretKey -> KeyStore.SecretKeyEntry(k)
        else -> null
      }
    }
  }
}
