package com.talnevex.sdk.usage

import com.talnevex.sdk.api.ISdkApi
import com.talnevex.sdk.model.UsageData

/**
 * Usage fetcher implementation for user tracking
 * Uses userId/productId/distId in API call
 */
internal class UserUsageFetcher(
    private val api: ISdkApi,
    private val userId: String,
    private val productId: String,
    private val distId: String
) : IUsageFetcher {
    /**
     * All three identifiers are fixed at construction, so every fetch asks about the same user.
     */
    override fun fetchUsage(): Result<UsageData> {
        return api.fetchUserUsage(userId, productId, distId)
    }
}
