/*
 * Throttles network use with two counters under the instance lock: a per-interval total that a
 * background coroutine zeroes every resetInterval seconds, and a count of open connections.
 * requestNwPermission throws when either limit in the current config is reached, otherwise it
 * returns a handle whose finish frees one parallel slot. Call reset to start the periodic job;
 * after stop the interval total is never zeroed again.
 */
package com.talnevex.sdk.core

import com.talnevex.sdk.model.Throttling
import com.talnevex.sdk.utils.Logger
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal class Throttler(private val coScope: CoroutineScope) {

  companion object {
    private const val TAG = "Throttler"
  }

  class NwPermission(private val onFinish: () -> Unit) {
    fun finish() = onFinish()
  }

  private var connectionsCount: Int = 0
  private var parallelConnectionsCount: Int = 0
  private var job: Job? = null

  @Volatile
  private var config: Throttling = Throttling()

  private val handler = CoroutineExceptionHandler { _, exception ->
    Logger.e(TAG, "Caught exception: $exception")
  }

  fun requestNwPermission(): NwPermission {
    synchronized(this) {
      if (connectionsCount >= config.nw.maxConnections) {
        throw IllegalStateException("Maximum interval connections reached")
      }
      if (parallelConnectionsCount >= config.nw.maxParallelConnections) {
        throw IllegalStateException("Maximum parallel connections reached")
      }
      connectionsCount++
      parallelConnectionsCount++
    }

    // finish frees only the parallel slot, while the interval total waits for the next periodic
    // reset; the guard keeps the count from going negative.
    return NwPermission {
      synchronized(this) {
        if (parallelConnectionsCount > 0)
          parallelConnectionsCount--
      }
    }
  }

  @Synchronized
  fun reset(config: Throttling) {
    this.config = config
    // resetInterval is in seconds, so the default 60 becomes a 60000 ms delay.
    val interval = this.config.nw.resetInterval * 1000L
    job?.cancel()

    job = coScope.launch(handler) {
      while (isActive) {
        delay(interval)
        Logger.d(TAG, "Reset throttler counters")
        synchronized(this@Throttler) {
          connectionsCount = 0
        }
      }
    }
  }

  @Synchronized
  fun stop() {
    job?.let {
      job = null
      it.cancel()
    }
  }
}
