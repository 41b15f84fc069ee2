package com.talnevex.sdk.utils

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

internal object HashingUtils {
    private const val TAG = "HashingUtils"
    private const val HMAC_SHA256 = "HmacSHA256"

    /**
     * HMAC-SHA256 of value under key, both UTF-8, as lowercase hex (64 characters). Returns null
     * when hashing fails, for example for an empty key.
     */
    fun hmacSha256(value: String, key: String): String? {
        return try {
            val mac = Mac.getInstance(HMAC_SHA256)
            mac.init(SecretKeySpec(key.toByteArray(Charsets.UTF_8), HMAC_SHA256))
            mac.doFinal(value.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
        } catch (e: Exception) {
            Logger.e(TAG, "Failed to hash value", e)
            null
        }
    }
}
