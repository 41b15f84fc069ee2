package com.talnevex.sdk.usage

import com.talnevex.sdk.model.UsageData
import com.talnevex.sdk.utils.Logger
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Usage provider that delegates to internal fetcher
 * Handles data caching and bucketed fetching to limit fetcher calls
 *
 * @param fetcher The usage fetcher to use for retrieving usage data
 * @param coScope CoroutineScope for async operations
 * @param minFetchIntervalMs Minimum milliseconds between fetches (default: 15 minutes)
 */
class UsageProvider(
    private val fetcher: IUsageFetcher,
    private val coScope: CoroutineScope,
    @Volatile
    private var minFetchIntervalMs: Long = DEFAULT_MIN_FETCH_INTERVAL_MS
) {
    companion object {
        private const val TAG = "UsageProvider"
        private const val DEFAULT_MIN_FETCH_INTERVAL_MS = 15 * 60 * 1000L // 15 minutes
    }

    @Volatile
    private var cachedUsageData: UsageData? = null

    @Volatile
    private var lastFetchTimestamp: Long = 0

    @Volatile
    private var lastFetchSuccessful: Boolean = false

    private val lock = Any()

    private val handler = CoroutineExceptionHandler { _, exception ->
        Logger.e(TAG, "Caught exception in UsageProvider: $exception")
    }

    /**
     * Fetch usage data with bucketed caching
     * Subsequent calls within the bucket period will return cached data
     * @param block Callback with Result<UsageData> containing usage data or error
     */
    fun getUsage(block: (Result<UsageData>) -> Unit) {
        coScope.launch(handler) {
            // The lock is held through the blocking fetch. A concurrent caller waits, then finds
            // the new cache instead of fetching again.
            val result = synchronized(lock) {
                val currentTime = System.currentTimeMillis()
                // The starting timestamp of 0 makes the elapsed time huge. The cache is also still
                // null, so the first call always fetches.
                val timeSinceLastFetch = currentTime - lastFetchTimestamp

                // Return cached data if it's fresh AND was fetched successfully
                if (shouldUseCachedData(timeSinceLastFetch)) {
                    Logger.d(TAG, "Returning cached usage data (age: ${timeSinceLastFetch}ms)")
                    // Safe to unwrap, because shouldUseCachedData checked for null under this same
                    // lock.
                    Result.success(cachedUsageData!!)
                } else {
                    // Fetch new data
                    Logger.d(TAG, "Fetching fresh usage data (last fetch: ${timeSinceLastFetch}ms ago, was successful: $lastFetchSuccessful)")
                    fetchAndCacheUsage(currentTime)
                }
            }
            // The callback runs outside the lock, so slow or re-entrant callbacks cannot stall
            // other getUsage calls.
            block(result)
        }
    }

    /**
     * Update the minimum fetch interval
     * @param minFetchIntervalMs New minimum fetch interval in milliseconds
     */
    fun updateMinFetchInterval(minFetchIntervalMs: Long) {
        // A new interval applies from the next getUsage call. Shortening it can make the current
        // cache stale at once.
        synchronized(lock) {
            this.minFetchIntervalMs = minFetchIntervalMs
            Logger.d(TAG, "Updated min fetch interval to ${minFetchIntervalMs}ms")
        }
    }

    /**
     * Calculate total usage by summing all usage types
     * @param block Callback with Result<Long> containing total usage or error
     */
    fun getTotalUsage(block: (Result<Long>) -> Unit) {
        // Each entry is a map of usage values. No entries gives a total of 0, and a failed fetch
        // passes its error through.
        getUsage { result ->
            result.fold(
                onSuccess = { usage ->
                    // Sum up all usage values across all entries
                    val total = usage.entries.sumOf { usageMap ->
                        usageMap.values.sum()
                    }
                    block(Result.success(total))
                },
                onFailure = { error ->
                    block(Result.failure(error))
                }
            )
        }
    }

    /**
     * Fetch and cache new usage data
     * Always updates timestamp, but only updates cached data on success
     * @return Result containing the fetched UsageData or error
     */
    private fun fetchAndCacheUsage(currentTime: Long): Result<UsageData> {
        val fetchResult = fetcher.fetchUsage()

        return fetchResult.fold(
            onSuccess = { usageData ->
                cachedUsageData = usageData
                lastFetchTimestamp = currentTime
                lastFetchSuccessful = true
                Logger.d(TAG, "Successfully fetched and cached usage data")
                Result.success(usageData)
            },
            onFailure = { error ->
                // Update timestamp to avoid immediate retry, but cache remains stale
                lastFetchTimestamp = currentTime
                lastFetchSuccessful = false
                Logger.e(TAG, "Failed to fetch usage data: ${error.message}", error)
                Result.failure(error)
            }
        )
    }

    /**
     * Check if cached data should be used
     */
    private fun shouldUseCachedData(timeSinceLastFetch: Long): Boolean {
        // The age must be strictly below the interval. With 900000 ms, an age of 899999 ms uses
        // the cache, but 900000 ms fetches again. An interval of zero or less always fetches.
        return cachedUsageData != null &&
                lastFetchSuccessful &&
                timeSinceLastFetch < minFetchIntervalMs
    }
}
