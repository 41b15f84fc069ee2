package com.talnevex.sdk.service

import com.talnevex.sdk.core.State

/**
 * Defines the public API to control the lifecycle of the service and retrieve the service's information.
 */
interface IServiceController {
    /**
     * Returns true if the service is running or false otherwise.
     */
    fun isRunning() : Result<Boolean>

    /**
     * Starts the service with the provided credentials.
     *
     * @param apiToken  The API token to be used for authentication purposes. (Required)
     * @param userId    The user ID to be associated with the service. (Optional)
     */
    suspend fun start(apiToken: String,
                      userId: String? = null): Result<Unit>

    /**
     * Stops the service. Unlike start and the queries, this is not a suspend function.
     */
    fun stop(): Result<Unit>

    /**
     * Returns the current state of the service.
     */
    suspend fun getState(): Result<State>

    /**
     * Returns the current proxy data usage.
     */
    suspend fun getUsage(): Result<List<Map<String, Long>>>

    /**
     * Returns the total proxy data usage for the active user.
     */
    suspend fun getTotalUsage(): Result<Long>

    /**
     * Not a suspend function, so it can be called outside a coroutine.
     */
    fun cancelPending()

    /**
     * Sets the bound service as started.
     *
     * @param fgData Foreground service information.
     */
    fun makeBoundServiceStarted(fgData: ForegroundServiceData?): Result<Unit>
}
