package com.talnevex.sdk.usage

import com.talnevex.sdk.api.ISdkApi
import com.talnevex.sdk.model.UsageData

/**
 * Usage fetcher implementation for node tracking
 * Uses node-based usage API
 */
internal class NodeUsageFetcher(
    private val api: ISdkApi,
    private val nodeId: String
) : IUsageFetcher {
    /**
     * Returns the API result unchanged, always for the nodeId given at construction.
     */
    override fun fetchUsage(): Result<UsageData> {
        return api.fetchNodeUsage(nodeId)
    }
}
