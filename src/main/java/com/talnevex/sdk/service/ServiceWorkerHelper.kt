/*
 * Holds the API token and context so callers can schedule or cancel the worker's periodic job by
 * passing only options.
 */
package com.talnevex.sdk.service

import android.content.Context
import com.talnevex.sdk.MassiveOptions

internal class ServiceWorkerHelper(private val apiToken: String, private val context: Context) {
    fun cancelPeriodicWork() {
        ServiceWorker.Companion.cancelPeriodicWork(context)
    }

    fun schedulePeriodicWork(options: MassiveOptions) {
        ServiceWorker.schedulePeriodicWork(context, apiToken, options)
    }
}
