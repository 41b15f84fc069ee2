package com.talnevex.sdk.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap

/**
 * Stand-in for the platform's "AndroidKeyStore" JCA provider, a device facility that Robolectric
 * does not have. It holds RSA key pairs by alias in memory, made by the JDK's own RSA generator,
 * so that SdkDataStore's token encryption round-trips. The host side (tests, the example) calls
 * [install] before the SDK runs; a later install replaces the provider and forgets the keys.
 *
 * Only what SdkDataStore calls is served: KeyStore load, containsAlias, getKey, getCertificate
 * (a certificate carrying just the public key), and KeyPairGenerator "RSA" initialised with a
 * KeyGenParameterSpec (its alias and key size) or a key size.
 */
object AndroidKeyStoreStub {
    private const val NAME = "AndroidKeyStore"

    private val pairs = ConcurrentHashMap<String, KeyPair>()

    fun install() {
        pairs.clear()
        Security.removeProvider(NAME)
        Security.addProvider(StubProvider())
    }

    private class StubProvider : Provider(NAME, "1.0", "In-memory stand-in for AndroidKeyStore") {
        init {
            putService(object : Service(this, "KeyStore", NAME, Store::class.java.name, null, null) {
                override fun newInstance(constructorParameter: Any?): Any = Store()
            })
            putService(object : Service(this, "KeyPairGenerator", "RSA", Generator::class.java.name, null, null) {
                override fun newInstance(constructorParameter: Any?): Any = Generator()
            })
        }
    }

    /** Carries only the public key, which is all SdkDataStore reads from it. */
    private class PublicKeyCertificate(private val key: PublicKey) : Certificate("X.509") {
        override fun getPublicKey(): PublicKey = key
        override fun getEncoded(): ByteArray = throw UnsupportedOperationException()
        override fun verify(key: PublicKey) { throw UnsupportedOperationException() }
        override fun verify(key: PublicKey, sigProvider: String) { throw UnsupportedOperationException() }
        override fun toString(): String = "PublicKeyCertificate(${key.algorithm})"
    }

    private class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineContainsAlias(alias: String) = pairs.containsKey(alias)
        override fun engineGetKey(alias: String, password: CharArray?): Key? = pairs[alias]?.private
        override fun engineGetCertificate(alias: String): Certificate? = pairs[alias]?.let { PublicKeyCertificate(it.public) }
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = engineGetCertificate(alias)?.let { arrayOf(it) }
        override fun engineAliases() = Collections.enumeration(pairs.keys.toList())
        override fun engineSize() = pairs.size
        override fun engineIsKeyEntry(alias: String) = pairs.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineDeleteEntry(alias: String) { pairs.remove(alias) }
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            throw UnsupportedOperationException()
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) {
            throw UnsupportedOperationException()
        }
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) { throw UnsupportedOperationException() }
        override fun engineStore(stream: OutputStream?, password: CharArray?) { throw UnsupportedOperationException() }
    }

    private class Generator : KeyPairGeneratorSpi() {
        private var alias: String? = null
        private var keySize = 2048

        override fun initialize(keysize: Int, random: SecureRandom?) {
            keySize = keysize
        }

        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            val spec = params as? KeyGenParameterSpec ?: throw IllegalArgumentException("Not a KeyGenParameterSpec")
            alias = spec.keystoreAlias
            if (spec.keySize > 0) keySize = spec.keySize
        }

        /** The pair comes from the first other provider with RSA; it is kept under the alias. */
        override fun generateKeyPair(): KeyPair {
            val generator = Security.getProviders("KeyPairGenerator.RSA").first { it.name != NAME }
                .let { KeyPairGenerator.getInstance("RSA", it) }
            generator.initialize(keySize)
            return generator.generateKeyPair().also { pair -> alias?.let { pairs[it] = pair } }
        }
    }
}
