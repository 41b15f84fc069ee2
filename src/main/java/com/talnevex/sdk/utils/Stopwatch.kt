package com.talnevex.sdk.utils

import java.util.concurrent.TimeUnit

/**
 * Measures running time in laps. lap() closes the running lap and keeps running, restart() starts
 * timing from now and reset() stops timing without recording. Laps are kept in nanoseconds and
 * converted to [unit] only by sumLaps(), so short laps are not lost to rounding.
 */
internal class Stopwatch(private val unit: TimeUnit) {
    private var startNanos: Long? = null
    private val lapsNanos = mutableListOf<Long>()

    fun lap() {
        val start = startNanos ?: return
        val now = System.nanoTime()
        lapsNanos.add(now - start)
        startNanos = now
    }

    fun restart() {
        startNanos = System.nanoTime()
    }

    fun reset() {
        startNanos = null
    }

    fun sumLaps(): Long = unit.convert(lapsNanos.sum(), TimeUnit.NANOSECONDS)

    fun clearLaps() {
        lapsNanos.clear()
    }
}
