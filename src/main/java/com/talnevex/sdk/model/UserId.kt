package com.talnevex.sdk.model

import com.talnevex.sdk.system.IDataStore
import com.talnevex.sdk.utils.HashingUtils
import com.talnevex.sdk.utils.Logger

import unnamed.n01

/**
 * At most one of the two values is set. create passes rawUserId only when no stored hash exists.
 */
internal class UserId private constructor(
    private val rawUserId: String?,
    private val storedHashedUserId: String?
) {
    companion object {
        private const val TAG = "UserId"

        fun create(userId: String?, dataStore: IDataStore, resetStoredUserId: Boolean = false): UserId? {
            // Resetting stored user ID
            if (resetStoredUserId) {
                Logger.d(TAG, "Resetting stored user ID")
                // The reset runs before the read below, so the value it stores goes through the
                // same n01.o0 check as anything else read back.
                dataStore.storeUserId("")
            }

            // Get stored user ID
            var storedHashedUserId = dataStore.getUserId()
            if (n01.o0(storedHashedUserId)) { storedHashedUserId = null }

            // If both the stored and the raw user ID are not present then return null
            if (userId == null && storedHashedUserId == null) {
                // This is the only case where create returns null.
                return null
            }

            // If a user ID is already stored then just use the stored hashed version of the user ID,
            // otherwise use the raw user ID
            val rawUserId = when (storedHashedUserId) {
                // A stored hash takes precedence. The userId argument is then dropped and never
                // hashed.
                null -> userId
                else -> null
            }

            return UserId(rawUserId, storedHashedUserId)
        }
    }

    /**
     * Retrieve the hashed user ID given a hashing key.
     */
    fun getHashed(hashingKey: String): String? {
        // If an hashed user ID is already stored then just use that,
        // otherwise compute the hashed version of the user ID.
        val storedHashedUserId = storedHashedUserId
        if (storedHashedUserId != null) {
            Logger.d(TAG, "Using stored hashed user ID")
            return storedHashedUserId
        }

        val rawUserId = rawUserId
        if (rawUserId != null) {
            Logger.d(TAG, "Hashing raw user ID")
            // Hashed again on every call with the given key; the result is not stored here.
            return HashingUtils.hmacSha256(rawUserId, hashingKey)
        }
        // Not reached for instances from create, which never builds one with both values null.
        return null
    }

    /**
     * Check if a raw or a stored hashed user ID is present.
     */
    fun isPresent(): Boolean {
        return (rawUserId != null) || (storedHashedUserId != null)
    }
}
