// Stand-in for the Android keystore (Robolectric has none); installed by the tests and the start.
package com.zendatec.heroaut.host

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
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

/**
 * STAND-IN for the Android keystore (not the real one): the "AndroidKeyStore" JCA provider that Robolectric lacks,
 * so that MasterKey + EncryptedSharedPreferences in PrefsCifrate.kt open as on a phone:
 * an in-memory KeyStore plus an AES KeyGenerator that accepts KeyGenParameterSpec.
 * Keys are plain JDK AES keys, so the normal "AES/GCM/NoPadding" Cipher works with them.
 */
object FakeAndroidKeyStore {
    private val keys = Collections.synchronizedMap(mutableMapOf<String, SecretKey>())

    fun install() {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(FakeProvider)
    }


    private object FakeProvider : Provider("AndroidKeyStore", "1.0", "in-memory test AndroidKeyStore") {
        private fun readResolve(): Any = FakeProvider
        init {
            putService(object : Service(this, "KeyStore", "AndroidKeyStore", FakeKeyStore::class.java.name, null, null) {
                override fun newInstance(constructorParameter: Any?) = FakeKeyStore()
            })
            putService(object : Service(this, "KeyGenerator", "AES", FakeAesKeyGenerator::class.java.name, null, null) {
                override fun newInstance(constructorParameter: Any?) = FakeAesKeyGenerator()
            })
        }
    }

    class FakeKeyStore : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineLoad(param: KeyStore.LoadStoreParameter?) {}
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? =
            keys[alias]?.let { KeyStore.SecretKeyEntry(it) }
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineSize() = keys.size
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            keys[alias] = key as SecretKey
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineGetCreationDate(alias: String) = Date()
    }

    class FakeAesKeyGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("needs KeyGenParameterSpec")
        override fun engineInit(keySize: Int, random: SecureRandom?) = throw UnsupportedOperationException("needs KeyGenParameterSpec")
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec ?: throw IllegalArgumentException("needs KeyGenParameterSpec, got $params")
        }
        override fun engineGenerateKey(): SecretKey {
            val s = spec ?: error("not initialised")
            val jdk = KeyGenerator.getInstance("AES", "SunJCE")
            jdk.init(if (s.keySize > 0) s.keySize else 256)
            return jdk.generateKey().also { keys[s.keystoreAlias] = it }
        }
    }
}
