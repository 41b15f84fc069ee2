/*
 * Runs a coroutine loop that sends activity pings through ITelemetryApi, each built from the
 * config identifiers and the stats pulled from ActivityStatsManager. The wait between pings is the
 * interval the server returns or, after a failed send, a doubling backoff between the configured
 * minimum and maximum. stop() cancels the loop, sends one final ping unless a send succeeded
 * recently, and then disables stats collection. sendLock keeps the loop and stop() from sending at
 * the same time, while the object's monitor guards job and config.
 */
package com.talnevex.sdk.telemetry

import com.talnevex.sdk.api.ITelemetryApi
import com.talnevex.sdk.model.TelemetryPingInfo
import com.talnevex.sdk.model.TelemetryPingInputModel
import com.talnevex.sdk.utils.Logger
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal class ActivityReporter(
    private var config: Config, private val statsManager: ActivityStatsManager,
    private val api: ITelemetryApi, private val coScope: CoroutineScope,
    private val delayHandler: suspend (Long) -> Unit = { delay(it) },
    private val finalPingSkipWindowMs: Long = DEFAULT_FINAL_PING_SKIP_WINDOW_MS
) {
    companion object {
        const val TAG = "ActivityReporter"
        /**
         * This many seconds are added to the last wait interval to cap the active time reported in
         * one ping.
         */
        private const val MAX_ACTIVE_TIME_GRACE_SEC = 60L
        private const val DEFAULT_FINAL_PING_SKIP_WINDOW_MS = 60_000L
    }

    data class Config(
        val telemetry: TelemetryConfig, val clientInfo: ClientInfo,
        val minReconnectIntervalMs: Long, val maxReconnectIntervalMs: Long
    )

    private var job: Job? = null
    // This holds the last wait in ms and stays 0 until the loop finishes its first send, which
    // leaves the first ping without an active-time cap.
    private var interval: Long = 0L
    // This is set after a failed send, so the next failure doubles interval instead of restarting
    // at the minimum.
    private var reconnecting = false
    // Updated after every successful send; used by stop() to decide whether to send a final ping
    @Volatile private var lastSendCompletedMs = 0L
    private val handler = CoroutineExceptionHandler { _, e ->
        Logger.e(TAG, "Caught exception: $e")
    }
    private val sendLock = ReentrantLock()

    // A positive server interval is used as is and ends backoff. A first failure waits
    // minReconnectIntervalMs, and each further failure doubles the wait up to
    // maxReconnectIntervalMs. With min 1000 and max 8000, consecutive failures wait 1000, 2000,
    // 4000, 8000, 8000.
    private fun determineNextInterval(lastSentIntervalMs: Long): Long {
        val minInterval: Long
        val maxInterval: Long
        // This uses the same monitor as the @Synchronized updateReconnectIntervals, so both bounds
        // come from one config.
        synchronized(this) {
            minInterval = config.minReconnectIntervalMs
            maxInterval = config.maxReconnectIntervalMs
        }
        if (lastSentIntervalMs > 0) {
            this.reconnecting = false
            this.interval = lastSentIntervalMs
        } else {
            if (this.reconnecting) {
                val candidate = this.interval * 2L
                this.interval = if (candidate <= maxInterval) candidate else maxInterval
            } else {
                this.reconnecting = true
                this.interval = minInterval
            }
        }
        return this.interval
    }

    private fun makeEvent(): TelemetryPingInputModel {
        val pingInfo = TelemetryPingInfo(
            config.telemetry.anonId, config.telemetry.productId,
            config.telemetry.version, config.telemetry.variant, config.telemetry.sessionId
        )
        val partnerInfo = linkedMapOf("partnerId" to config.clientInfo.partnerId,
            "productId" to config.clientInfo.productId, "distId" to config.clientInfo.distId)
        val userId = config.clientInfo.userId
        if (userId != null) {
            partnerInfo["userId"] = userId
        }

        val maxActiveTimeSec = maxActiveTimeSec()
        val activity = statsManager.pullStats(maxActiveTimeSec)
        // Entries on the right win, so an "app" key in the activity map is replaced by
        // partnerInfo.
        val attrs: Map<String, Any> = activity + mapOf("app" to partnerInfo)
        return TelemetryPingInputModel(System.currentTimeMillis(), pingInfo, attrs)
    }

    // With a 30000 ms interval the cap is 30 + 60 = 90 seconds.
    private fun maxActiveTimeSec(): Long? {
        val lastWaitInterval = interval
        if (lastWaitInterval <= 0) {
            return null
        }
        val intervalSec = lastWaitInterval / 1000L
        return intervalSec + MAX_ACTIVE_TIME_GRACE_SEC
    }

    // This returns the server's next interval converted from seconds to ms, or 0 on an empty
    // result or exception. That 0 is what makes determineNextInterval back off.
    private fun send(event: TelemetryPingInputModel): Long {
        check(sendLock.isHeldByCurrentThread) { "send() requires sendLock; see stop()/start() callsites" }
        try {
            Logger.d(TAG, "Sending activity ping")
            val result = api.sendPing("sdk", event)
            val value = result.getOrNull()
            if (value != null) {
                // Only successful sends update this, so stop() still sends a final ping after a
                // run of failures.
                lastSendCompletedMs = System.currentTimeMillis()
                return TimeUnit.SECONDS.toMillis(value.interval)
            } else {
                Logger.d(TAG, "Failed to send activity ping. Result: ${result.exceptionOrNull()}")
            }
        } catch (e: Exception) {
            Logger.d(TAG, "Failed to send activity ping. Error: $e")
        }
        return 0L
    }

    @Synchronized
    fun cleanup() {
        // This cancels every coroutine in coScope, not only the ping loop.
        coScope.cancel(CancellationException("ActivityReporter cleanup"))
        job = null
    }

    @Synchronized
    fun start() {
        // A second call does nothing while a loop exists; stop() clears job so start() can launch
        // again.
        if (job != null) {
            return
        }

        job = coScope.launch(handler) {
            statsManager.enable()
            while (isActive) {
                // The first send happens immediately, and each later one follows a wait.
                val sendInterval = sendLock.withLock {
                    send(makeEvent())
                }
                val waitInterval = determineNextInterval(sendInterval)
                delayHandler(waitInterval)
            }
        }
    }

    @Synchronized
    fun stop() {
        val job = this.job
        if (job != null) {
            this.job = null
            // Cancellation takes effect at the loop's next suspension. A send already in progress
            // holds sendLock, so the final ping below waits for it to finish.
            job.cancel(null)
        }
        // Send a final ping unless the loop completed a send within the skip window
        sendLock.withLock {
            val msSinceLastSend = System.currentTimeMillis() - lastSendCompletedMs
            // If no send has ever succeeded, lastSendCompletedMs is 0 and the difference exceeds
            // the window, so a final ping is sent; this also happens when start() was never
            // called.
            if (msSinceLastSend > finalPingSkipWindowMs) {
                send(makeEvent())
            } else {
                Logger.d(TAG, "Skipping final ping; loop sent ${msSinceLastSend}ms ago")
            }
            // Stats are disabled only after the final ping, so that ping's totalTime still covers
            // the time since the last pull.
            statsManager.disable()
        }
    }

    @Synchronized
    fun updateReconnectIntervals(minReconnectIntervalMs: Long, maxReconnectIntervalMs: Long) {
        // The new bounds apply from the next determineNextInterval call; a wait already under way
        // keeps its length.
        config = config.copy(
            minReconnectIntervalMs = minReconnectIntervalMs,
            maxReconnectIntervalMs = maxReconnectIntervalMs
        )
    }
}
