package com.talnevex.sdk.api

import com.talnevex.sdk.model.RemoteConfig
import com.talnevex.sdk.model.UsageData

/**
 * API interface for SDK-related operations.
 *
 * Defines methods for configuration and usage tracking.
 * This interface is implemented by [OkHttpMassiveApi].
 */
internal interface ISdkApi {
    /**
     * Fetches remote configuration for the SDK.
     *
     * @param apiToken The authentication token for the API
     * @param body Additional configuration data to send to the backend
     * @return a successful [Result] with [RemoteConfig] or a failed [Result] with exception
     */
    fun fetchConfig(apiToken: String, body: Map<String, Any>): Result<RemoteConfig>

    /**
     * Fetches usage data for a specific node.
     *
     * @param nodeId The unique identifier of the node
     * @return a successful [Result] with [UsageData] or a failed [Result] with exception
     */
    fun fetchNodeUsage(nodeId: String): Result<UsageData>

    /**
     * Fetches usage data for a specific user.
     *
     * @param userId The unique identifier of the user
     * @param productId The product identifier
     * @param distId The distribution identifier
     * @return a successful [Result] with [UsageData] or a failed [Result] with exception
     */
    fun fetchUserUsage(
        userId: String,
        productId: String,
        distId: String
    ): Result<UsageData>
}
