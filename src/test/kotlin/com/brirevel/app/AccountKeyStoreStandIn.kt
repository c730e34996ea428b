/*
 * Registers a JCA provider named AndroidKeyStore, so code asking for that key store under
 * Robolectric gets in-memory AES keys. Store answers key-store calls, and Generator makes keys
 * under the alias taken from a KeyGenParameterSpec. Both read and write one map in the companion,
 * so a generated key is visible to the key store at once. install() must run before the code under
 * test asks for AndroidKeyStore, and each call also empties the map.
 */
package com.brirevel.app

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

/**
 * Robolectric has no AndroidKeyStore. This JCA provider, registered under that name, plays the
 * device's part with software AES keys held in memory under their aliases.
 */
class AccountKeyStoreStandIn : Provider("AndroidKeyStore", "1.0", "software stand-in for the device key store") {
    /**
     * JCA looks up these "Type.Algorithm" entries and creates the named classes reflectively. Both
     * nested classes therefore need public no-argument constructors.
     */
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", Generator::class.java.name)
    }

    class Store : KeyStoreSpi() {
        /**
         * The password is ignored, and an unknown alias gives null.
         */
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        /**
         * Only secret keys are kept, so every certificate query answers null or false.
         */
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        /**
         * No date is stored, so a present alias reports the current time.
         */
        override fun engineGetCreationDate(alias: String): Date? = if (keys.containsKey(alias)) Date() else null
        /**
         * Only SecretKey values are accepted; any other key fails the cast with
         * ClassCastException.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            keys[alias] = key as SecretKey
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        /**
         * Enumerates a copied list, so later inserts or removals do not affect an enumeration
         * already handed out.
         */
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        /**
         * Saving and loading do nothing, because the keys exist only in the companion map. This
         * lets load(null) succeed the way it does on a device.
         */
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }

    class Generator : KeyGeneratorSpi() {
        /**
         * Stays empty until engineInit receives a spec, so generating a key before init stores it
         * under the empty alias.
         */
        private var alias = ""
        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("needs a KeyGenParameterSpec")
        /**
         * Any spec other than KeyGenParameterSpec fails the cast. Only the alias is read from it;
         * key size and purposes are ignored.
         */
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            alias = (params as KeyGenParameterSpec).keystoreAlias
        }
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("needs a KeyGenParameterSpec")
        override fun engineGenerateKey(): SecretKey {
            // Naming SunJCE means the request cannot resolve to this provider's own
            // KeyGenerator.AES. The key is always 256-bit.
            val key = KeyGenerator.getInstance("AES", "SunJCE").apply { init(256) }.generateKey()
            // A key generated again under the same alias replaces the earlier one.
            keys[alias] = key
            return key
        }
    }

    companion object {
        /**
         * Shared by every Store and Generator instance in the JVM, which is why install() clears
         * it between tests.
         */
        private val keys = ConcurrentHashMap<String, SecretKey>()

        /** Registers the provider once per JVM and forgets the keys of earlier tests. */
        fun install() {
            keys.clear()
            // The provider is added only when no AndroidKeyStore is registered yet, so repeated
            // install() calls reset keys without piling up providers.
            if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AccountKeyStoreStandIn())
        }
    }
}
