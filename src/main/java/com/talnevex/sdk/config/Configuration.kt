package com.talnevex.sdk.config

import com.talnevex.sdk.api.ISdkApi
import com.talnevex.sdk.model.RemoteConfig
import com.talnevex.sdk.system.SystemInfo
import com.talnevex.sdk.utils.Logger
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Fetches the remote config through [sdkApi] on [coScope], once or every interval. The request
 * body is the same for every fetch: system info, anon id and SDK version.
 */
internal class Configuration(
    private val sdkApi: ISdkApi,
    systemInfo: SystemInfo,
    anonId: String,
    version: String,
    private val coScope: CoroutineScope
) {
    companion object {
        private const val TAG = "Configuration"
    }

    private val body: Map<String, Any> = mapOf(
        "systemInfo" to systemInfo.toMap(),
        "anonId" to anonId,
        "version" to version
    )

    private var job: Job? = null

    private val handler = CoroutineExceptionHandler { _, exception ->
        Logger.e(TAG, "Caught exception: $exception")
    }

    /**
     * The callback runs on a coroutine of [coScope], not on the calling thread.
     */
    fun fetch(apiToken: String, callback: (Result<RemoteConfig>) -> Unit) {
        coScope.launch(handler) {
            callback(sdkApi.fetchConfig(apiToken, body))
        }
    }

    /**
     * The first repeat comes one interval after the call. A second start replaces the repeats of
     * the first.
     */
    fun start(apiToken: String, intervalMs: Long, callback: (Result<RemoteConfig>) -> Unit) {
        synchronized(this) {
            job?.cancel()
            job = coScope.launch(handler) {
                while (isActive) {
                    delay(intervalMs)
                    callback(sdkApi.fetchConfig(apiToken, body))
                }
            }
        }
    }

    fun stop() {
        synchronized(this) {
            job?.cancel()
            job = null
        }
    }
}
