/*
 * Builds telemetry events and sends them in the background. sendMessage first checks that the
 * config has a session id. It then launches a coroutine on the shared scope that merges the
 * message data with any client info stored through setClientInfo, adds the config's identity
 * fields and the current time, and posts the result through the telemetry API. The outcome goes to
 * the callback. cleanup cancels the scope used by every send.
 */
package com.talnevex.sdk.telemetry

import com.talnevex.sdk.api.ITelemetryApi
import com.talnevex.sdk.model.TelemetryInfo
import com.talnevex.sdk.model.TelemetryInputModel
import com.talnevex.sdk.utils.Logger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

internal class TelemetryManager(
    val config: TelemetryConfig,
    private val telemetryApi: ITelemetryApi,
    private val coScope: CoroutineScope
) {
    companion object {
        const val TAG = "Telemetry"
    }
    /**
     * An empty session id turns sending off, and sendMessage then returns without calling the
     * callback.
     */
    private fun isEnabled(): Boolean = config.sessionId.isNotEmpty()

    /**
     * This is read and written only while holding this object's monitor, in makeBodyData and
     * setClientInfo. While it is null, no app entry is added.
     */
    private var clientInfo: ClientInfo? = null

    private val handler = CoroutineExceptionHandler { _, exception ->
        Logger.e(TAG, "Caught exception: $exception")
    }

    private fun makeBodyData(message: MessageBase) : TelemetryInputModel {
        val dataMap = mutableMapOf<String, Any>().apply {
            // Copying into a new map leaves message.data untouched when the app entry is added.
            putAll(message.data)
        }
        synchronized(this) {
            clientInfo?.let {
                // This replaces any app key already present in the message data.
                dataMap["app"] = mapOf(
                    "productId" to it.productId,
                    "distId" to it.distId
                )
            }
        }
        return TelemetryInputModel(
            timestamp = System.currentTimeMillis(),
            info = TelemetryInfo(
                type = message.type,
                name = message.name,
                anonId = config.anonId,
                productId = config.productId,
                version = config.version,
                variant = config.variant,
                sessionId = config.sessionId
            ),
            data = dataMap
        )
    }

    fun setClientInfo(clientInfo: ClientInfo) {
        synchronized(this) {
            this.clientInfo = clientInfo
        }
    }

    fun cleanup() {
        coScope.cancel(CancellationException("stop"))
    }

    fun sendMessage(message: MessageBase, topicPrefix: String, resultCb: ((success: Boolean) -> Unit)) {
        if (!isEnabled()) return

        // The handler only logs exceptions that escape the try block, such as one thrown by
        // resultCb inside the catch.
        coScope.launch(handler) {
            try {
                val bodyData = makeBodyData(message)
                val result = telemetryApi.sendTelemetry(topicPrefix, bodyData)
                resultCb(result.isSuccess)
            } catch (e: Exception) {
                Logger.d(TAG, "Failed to send telemetry message", e)
                resultCb(false)
            }
        }
    }
}

fun generateSessionId(base: String): String {
    // First four characters of the base, or a placeholder when it is too short
    val prefix = if (base.count() > 4) base.substring(0, 4) else "xxxx"
    return "$prefix${System.currentTimeMillis()}"
}

/**
 * Because generateSessionId never returns an empty string, a manager built from this config has
 * sending enabled.
 */
fun makeTelemetryConfig(anonId: String): TelemetryConfig {
    return TelemetryConfig(
        anonId = anonId,
        productId = "massivesdk",
        version = "1.7.0",
        sessionId = generateSessionId(anonId),
        variant = "android"
    )
}
