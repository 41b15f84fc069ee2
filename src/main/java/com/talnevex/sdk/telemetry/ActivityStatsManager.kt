/*
 * Gathers the activity stats for one telemetry ping: a snapshot from the proxy stats provider and
 * an active time measured by a seconds stopwatch. enable() starts timing, each pullStats() uses up
 * the time gathered since the previous pull, and disable() discards it. The public methods are
 * synchronized on the instance.
 */
package com.talnevex.sdk.telemetry

import com.talnevex.sdk.proxy.ProxyStatsProvider
import com.talnevex.sdk.utils.Logger
import com.talnevex.sdk.utils.Stopwatch
import java.util.concurrent.TimeUnit

class ActivityStatsManager(
    @get:Synchronized val statsProvider: ProxyStatsProvider
) {
    companion object {
        const val TAG = "ActivityStatsManager"
    }

    private val stopwatch = Stopwatch(TimeUnit.SECONDS)

    /**
     * This closes the running segment as a lap, restarts timing, then sums and clears the laps, so
     * each call reports only the time since the previous one. A cap of 90 turns a 150 second total
     * into 90, and a null cap leaves the total as is.
     */
    private fun calculateActiveTime(maxActiveTimeSec: Long?): Long {
        stopwatch.lap()
        stopwatch.restart()
        val totalTime = stopwatch.sumLaps()
        stopwatch.clearLaps()
        if (maxActiveTimeSec != null && totalTime > maxActiveTimeSec) {
            Logger.d(TAG, "Capping totalTime ${totalTime}s -> ${maxActiveTimeSec}s")
            return maxActiveTimeSec
        }
        return totalTime
    }

    @Synchronized
    fun disable() {
        stopwatch.reset()
        stopwatch.clearLaps()
    }

    @Synchronized
    fun enable() {
        stopwatch.lap()
        stopwatch.restart()
    }

    @Synchronized
    fun pullStats(maxActiveTimeSec: Long? = null): Map<String, Any> {
        val workers = mutableListOf<Map<String, Any>>()
        try {
            val data = statsProvider.data()
            // When the provider throws, workers stays empty but totalTime is still computed and
            // reset.
            if (data.isNotEmpty()) {
                val id = statsProvider.id()
                val name = statsProvider.name()
                val worker = mapOf(
                    "id" to id, "name" to name, "data" to data
                )
                workers.add(worker)
            }
        } catch (e: Exception) {
            Logger.d(TAG, "Failed to pull activity stats: $e")
        }

        return mapOf("totalTime" to calculateActiveTime(maxActiveTimeSec), "workers" to workers)
    }
}
