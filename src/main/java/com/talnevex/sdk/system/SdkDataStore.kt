/*
 * A process-wide singleton keeps SDK settings (state, user and anonymous ids, the API token,
 * one-time flags, notification text and icon, and a traffic counter) in one DataStore file. init
 * must run first: it makes sure an RSA key pair exists in the Android Keystore and creates the
 * DataStore once. Every other method dereferences mDataStore with !!, so calling one before init
 * throws NullPointerException. Most accessors block the caller with runBlocking, while the traffic
 * methods suspend instead. Only the API token is encrypted: it is written as Base64 RSA ciphertext
 * and decrypted on each read.
 */
package com.talnevex.sdk.system

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import androidx.datastore.core.DataStore
import androidx.datastore.core.DataStoreFactory
import androidx.datastore.dataStoreFile
import com.talnevex.sdk.core.State
import com.talnevex.sdk.model.Settings
import com.talnevex.sdk.service.ForegroundServiceData
import java.security.KeyPairGenerator
import java.security.KeyStore
import javax.crypto.Cipher
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking

object SdkDataStore : IDataStore {

    /**
     * Null until init runs, then shared by every accessor for the life of the process.
     */
    private var mDataStore: DataStore<Settings>? = null

    /**
     * Generates the pair only when the alias is absent, so repeated init calls reuse the same key.
     * Any exception is swallowed; with no key, encrypt and decrypt fail inside their own catch
     * blocks and return null.
     */
    private fun createKeyPair(context: Context) {
        try {
            val keyStore = KeyStore.getInstance("AndroidKeyStore")
            keyStore.load(null)
            if (keyStore.containsAlias("msv.private").not()) {
                val keyPairGenerator: KeyPairGenerator =
                    KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore")
                // This padding must match the "RSA/ECB/PKCS1Padding" transformation used by
                // encrypt and decrypt.
                val encryptPaddings =
                    KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1
                val purposes =
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                val parameterSpec: KeyGenParameterSpec =
                    KeyGenParameterSpec.Builder("msv.private", purposes).run {
                        setEncryptionPaddings(encryptPaddings)
                        // A 2048-bit modulus with PKCS#1 v1.5 padding fits at most 245 plaintext
                        // bytes (256 - 11). A longer token makes doFinal throw, so encrypt returns
                        // null.
                        setKeySize(2048)
                        build()
                    }
                keyPairGenerator.initialize(parameterSpec)
                keyPairGenerator.generateKeyPair()
            }
        } catch (e: Exception) {

        }
    }

    /**
     * Returns null for blank input or for any failure, such as malformed Base64 or a missing key.
     * getApiToken turns that null into "".
     */
    private fun decrypt(encryptedText: String): String? {
        try {
            if (encryptedText.isBlank()) return null
            val keyStore = KeyStore.getInstance("AndroidKeyStore")
            keyStore.load(null)
            val privateKey = keyStore.getKey("msv.private", null)
            val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
            cipher.init(Cipher.DECRYPT_MODE, privateKey)
            val decrypted: ByteArray = cipher.doFinal(Base64.decode(encryptedText, Base64.DEFAULT))
            // Uses the platform default charset, the same one plainText.toByteArray() uses in
            // encrypt.
            return String(decrypted)
        } catch (e: Exception) {
            return null
        }
    }

    /**
     * Returns null for blank input or on failure, and storeApiToken then stores "".
     */
    private fun encrypt(plainText: String): String? {
        try {
            if (plainText.isBlank()) return null
            val keyStore = KeyStore.getInstance("AndroidKeyStore")
            keyStore.load(null)
            val publicKey = keyStore.getCertificate("msv.private").publicKey
            val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
            cipher.init(Cipher.ENCRYPT_MODE, publicKey)
            val encrypted: ByteArray = cipher.doFinal(plainText.toByteArray())
            return Base64.encodeToString(encrypted, Base64.DEFAULT)
        } catch (e: Exception) {
            return null
        }
    }

    /**
     * A second call still runs createKeyPair, but it keeps the first DataStore and the coroutine
     * context that was given first.
     */
    fun init(context: Context, coContext: CoroutineContext = Dispatchers.IO + SupervisorJob()) {
        createKeyPair(context)
        if (mDataStore == null) {
            val serializer = SettingsSerializer(coContext)
            mDataStore = DataStoreFactory.create(
                serializer = serializer,
                produceFile = { context.applicationContext.dataStoreFile("settings.ds") },
            )
        }
    }

    override fun storeState(state: State) {
        runBlocking {
            // updateData applies the copy to the latest stored value and persists it, and
            // runBlocking holds the caller's thread until the write completes.
            mDataStore!!.updateData { t -> t.copy(state = state) }
        }
    }

    override fun getState(): State {
        return runBlocking {
            // first() takes the current snapshot instead of collecting further updates.
            return@runBlocking mDataStore!!.data.first().state
        }
    }

    override fun getUserId(): String {
        return runBlocking {
            return@runBlocking mDataStore!!.data.first().userId
        }
    }

    override fun getApiToken(): String {
        return runBlocking {
            return@runBlocking decrypt(mDataStore!!.data.first().apiToken) ?: ""
        }
    }

    override fun getAnonId(): String {
        return runBlocking {
            return@runBlocking mDataStore!!.data.first().anonId
        }
    }

    override fun storeUserId(id: String) {
        runBlocking {
            mDataStore!!.updateData { t -> t.copy(userId = id) }
        }
    }

    override fun storeApiToken(token: String) {
        runBlocking {
            // A blank token or a failed encryption stores "", which reads back as "".
            mDataStore!!.updateData { t -> t.copy(apiToken = encrypt(token) ?: "") }
        }
    }

    override fun storeAnonId(id: String) {
        runBlocking {
            mDataStore!!.updateData { t -> t.copy(anonId = id) }
        }
    }

    override fun setSysInfoSent() {
        runBlocking {
            mDataStore!!.updateData { t -> t.copy(sysInfoSent = true) }
        }
    }

    override fun isSysInfoSent(): Boolean {
        return runBlocking {
            return@runBlocking mDataStore!!.data.first().sysInfoSent
        }
    }

    override fun setInstallTracked() {
        runBlocking {
            mDataStore!!.updateData { t -> t.copy(installTracked = true) }
        }
    }

    override fun isInstallTracked(): Boolean {
        return runBlocking {
            return@runBlocking mDataStore!!.data.first().installTracked
        }
    }

    override fun storeNotificationSettings(data: ForegroundServiceData) {
        runBlocking {
            // Overwrites only the three notification fields and keeps every other setting.
            mDataStore!!.updateData { t ->
                t.copy(
                    notificationTitle = data.notificationTitle,
                    notificationText = data.notificationText,
                    iconDrawable = data.iconDrawable,
                )
            }
        }
    }

    override fun getNotificationSettings(): ForegroundServiceData {
        return runBlocking {
            val settings = mDataStore!!.data.first()
            val data = ForegroundServiceData(
                notificationTitle = settings.notificationTitle,
                notificationText = settings.notificationText,
                iconDrawable = settings.iconDrawable)
            return@runBlocking data
        }
    }

    override suspend fun addTraffic(value: Long) {
        // The addition happens inside updateData, so concurrent calls each build on the latest
        // total. For example, a stored 100 followed by addTraffic(50) persists 150.
        mDataStore!!.updateData { t ->
            t.copy(trafficUsed = t.trafficUsed + value)
        }
    }

    override suspend fun getTraffic(): Flow<Long> {
        // Emits the counter on every settings update, including changes to other fields, so the
        // same value can repeat.
        return mDataStore!!.data.map { value -> value.trafficUsed }
    }
}
