package com.talnevex.sdk

import android.content.Context
import com.talnevex.sdk.core.State
import com.talnevex.sdk.service.ForegroundServiceData
import com.talnevex.sdk.service.RemoteServiceController
import com.talnevex.sdk.service.ServiceWorkerHelper
import com.talnevex.sdk.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * The app's entry point to the Massive SDK.
 *
 * Example:
 * ```kotlin
 * MassiveClient.init(apiToken, context) { state -> ... }
 * MassiveClient.start(MassiveOptions()) { result -> ... }
 * ```
 *
 * Callbacks are called off the main thread, because RemoteServiceController blocks while it waits
 * for the service's replies.
 */
public object MassiveClient {
    private const val TAG = "MassiveClient"

    private val mScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    @Volatile
    private var mApiToken: String? = null
    @Volatile
    private var mContext: Context? = null
    @Volatile
    private var mController: RemoteServiceController? = null

    /**
     * Keeps the token and the application context and binds the service.
     *
     * @param apiToken  The API token used by [start] and by the daily auto-start.
     * @param context   Any context; only its application context is kept.
     * @param callback  Gets the service's state, or the failure to read it.
     */
    fun init(apiToken: String, context: Context, callback: (Result<State>) -> Unit) {
        val appContext = context.applicationContext
        // A controller is tied to its context, so another application context gets a new one.
        val controller = mController?.takeIf { mContext === appContext } ?: RemoteServiceController(appContext)
        mApiToken = apiToken
        mContext = appContext
        mController = controller
        mScope.launch {
            callback(controller.getState())
        }
    }

    /**
     * Starts the service with the token given to [init], as a foreground service when [options]
     * ask for it. On success the daily auto-start is scheduled with the same options.
     *
     * @param callback  Gets success, or the failure; start before [init] fails.
     */
    fun start(options: MassiveOptions, callback: (Result<Unit>) -> Unit) {
        val controller = mController
        val apiToken = mApiToken
        val context = mContext
        if (controller == null || apiToken == null || context == null) {
            callback(Result.failure(IllegalStateException("MassiveClient is not initialized")))
            return
        }
        mScope.launch {
            val result = controller.start(apiToken).mapCatching {
                // Foreground options always carry notification options (MassiveOptions checks it).
                val fgData = if (options.serviceType == MassiveServiceType.Foreground) {
                    options.notificationOptions?.let { ForegroundServiceData(it) }
                } else {
                    null
                }
                controller.makeBoundServiceStarted(fgData).getOrThrow()
                ServiceWorkerHelper(apiToken, context).schedulePeriodicWork(options)
            }
            result.exceptionOrNull()?.let { Logger.e(TAG, "Failed to start: $it") }
            callback(result)
        }
    }

    /**
     * Stops the service and cancels the daily auto-start. Does nothing before [init].
     */
    fun stop() {
        val controller = mController ?: return
        val context = mContext ?: return
        controller.stop()
        ServiceWorkerHelper(mApiToken.orEmpty(), context).cancelPeriodicWork()
    }
}
