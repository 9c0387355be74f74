// Stand-in for the Android host's "AndroidKeyStore" security provider (the platform keystore that
// MasterKey and EncryptedSharedPreferences use), which a Robolectric host lacks. Keys stay in
// process memory. install() adds it only where no "AndroidKeyStore" provider exists, so on a
// device the platform's own keystore stays in use.
package com.pelnerix.stubs.keystore

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object AndroidKeyStoreStandIn {
    const val PROVIDER_NAME = "AndroidKeyStore"

    /**
     * Keys live only in this process's memory, and every keystore instance the provider hands out
     * shares them, so nothing survives a restart, unlike the platform keystore.
     */
    private val keys = mutableMapOf<String, Key>()
    private val created = mutableMapOf<String, Date>()

    @JvmStatic
    fun install() {
        synchronized(this) {
            if (Security.getProvider(PROVIDER_NAME) == null) {
                Security.addProvider(StandInProvider())
            }
        }
    }

    private class StandInProvider : Provider(PROVIDER_NAME, "1.0", "AndroidKeyStore stand-in") {
        init {
            putService(StandInService(this, "KeyStore", PROVIDER_NAME) { StandInKeyStoreSpi() })
            putService(StandInService(this, "KeyGenerator", "AES") { StandInAesKeyGeneratorSpi() })
        }
    }

    private class StandInService(
        provider: Provider,
        type: String,
        algorithm: String,
        private val create: () -> Any
    ) : Provider.Service(provider, type, algorithm, "${AndroidKeyStoreStandIn::class.java.name}\$$type", null, null) {
        override fun newInstance(constructorParameter: Any?): Any = create()
    }

    private class StandInAesKeyGeneratorSpi : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var random: SecureRandom = SecureRandom()

        override fun engineInit(random: SecureRandom?) {
            throw UnsupportedOperationException("A KeyGenParameterSpec is required")
        }

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec
                ?: throw java.security.InvalidAlgorithmParameterException("A KeyGenParameterSpec is required")
            if (random != null) this.random = random
        }

        override fun engineInit(keysize: Int, random: SecureRandom?) {
            throw UnsupportedOperationException("A KeyGenParameterSpec is required")
        }

        /**
         * Only the spec's alias and key size are used: purposes, block modes, paddings and
         * user-authentication settings go unenforced, unlike the platform keystore. The key is a
         * plain SecretKeySpec whose getEncoded gives its bytes, whereas platform keystore keys
         * cannot be exported.
         */
        override fun engineGenerateKey(): SecretKey {
            val spec = spec ?: throw IllegalStateException("Not initialized")
            val size = if (spec.keySize > 0) spec.keySize else 256
            val bytes = ByteArray(size / 8).also { random.nextBytes(it) }
            val key = SecretKeySpec(bytes, "AES")
            synchronized(AndroidKeyStoreStandIn) {
                keys[spec.keystoreAlias] = key
                created[spec.keystoreAlias] = Date()
            }
            return key
        }
    }

    private class StandInKeyStoreSpi : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? =
            synchronized(AndroidKeyStoreStandIn) { keys[alias] }

        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null

        override fun engineGetCertificate(alias: String): Certificate? = null

        override fun engineGetCreationDate(alias: String): Date? =
            synchronized(AndroidKeyStoreStandIn) { created[alias] }

        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            synchronized(AndroidKeyStoreStandIn) {
                keys[alias] = key
                created[alias] = Date()
            }
        }

        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) {
            throw UnsupportedOperationException("Encoded keys are not stored")
        }

        override fun engineSetCertificateEntry(alias: String, cert: Certificate) {
            throw UnsupportedOperationException("Certificates are not stored")
        }

        override fun engineDeleteEntry(alias: String) {
            synchronized(AndroidKeyStoreStandIn) {
                keys.remove(alias)
                created.remove(alias)
            }
        }

        override fun engineAliases(): Enumeration<String> =
            Collections.enumeration(synchronized(AndroidKeyStoreStandIn) { keys.keys.toList() })

        override fun engineContainsAlias(alias: String): Boolean =
            synchronized(AndroidKeyStoreStandIn) { keys.containsKey(alias) }

        override fun engineSize(): Int = synchronized(AndroidKeyStoreStandIn) { keys.size }

        override fun engineIsKeyEntry(alias: String): Boolean = engineContainsAlias(alias)

        override fun engineIsCertificateEntry(alias: String): Boolean = false

        override fun engineGetCertificateAlias(cert: Certificate): String? = null

        override fun engineStore(stream: OutputStream?, password: CharArray?) {}

        override fun engineLoad(stream: InputStream?, password: CharArray?) {}

        override fun engineLoad(param: KeyStore.LoadStoreParameter?) {}
    }
}
