/*
 * Schedules a once-a-day background job that needs a network connection, and when the job runs, it
 * initializes and starts MassiveClient with the saved API token and options. schedulePeriodicWork
 * packs the token and options into WorkManager input data. doWork later reads them back through
 * buildMassiveOptionsFromInputData. It then blocks until both the init and start callbacks report
 * back. Scheduling and cancelling share one unique work name, so a later schedule updates the
 * existing job and cancel removes it.
 */
package com.talnevex.sdk.service

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ListenableWorker.Result
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.talnevex.sdk.MassiveClient
import com.talnevex.sdk.MassiveNotificationOptions
import com.talnevex.sdk.MassiveOptions
import com.talnevex.sdk.MassiveServiceType
import com.talnevex.sdk.utils.Logger
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking

internal class ServiceWorker(
    context: Context,
    params: WorkerParameters
) : Worker(context, params) {
    companion object {
        private const val TAG = "ServiceWorker"
        private const val WORK_NAME = "MassiveServiceWork"
        private const val PERIODIC_WORK_INTERVAL_HOURS = 24L
        /**
         * Used as the flex interval, so each run falls within the last 10 minutes of its 24-hour
         * period.
         */
        private const val PERIODIC_WORK_INTERVAL_MINUTES = 10L

        // Data keys for MassiveOptions
        private const val KEY_API_TOKEN = "msv_api_token"
        private const val KEY_SERVICE_TYPE = "msv_service_type"
        private const val KEY_NOTIFICATION_TITLE = "msv_notification_title"
        private const val KEY_NOTIFICATION_TEXT = "msv_notification_text"
        private const val KEY_NOTIFICATION_ICON = "msv_notification_icon"

        /**
         * With the UPDATE policy, calling this again while the job exists changes the existing
         * request in place and does not add a second job.
         */
        fun schedulePeriodicWork(context: Context, apiToken: String, options: MassiveOptions) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            // The service type is stored by enum name so valueOf can restore it. Notification keys
            // are written only when notificationOptions is non-null.
            val inputData = Data.Builder()
                .putString(KEY_API_TOKEN, apiToken)
                .putString(KEY_SERVICE_TYPE, options.serviceType.name)
                .apply {
                    // Store notification options if provided
                    options.notificationOptions?.let { notificationOptions ->
                        putString(KEY_NOTIFICATION_TITLE, notificationOptions.notificationTitle)
                        putString(KEY_NOTIFICATION_TEXT, notificationOptions.notificationText)
                        putInt(KEY_NOTIFICATION_ICON, notificationOptions.iconDrawable)
                    }
                }
                .build()

            val periodicWork = PeriodicWorkRequestBuilder<ServiceWorker>(
                PERIODIC_WORK_INTERVAL_HOURS, TimeUnit.HOURS,
                PERIODIC_WORK_INTERVAL_MINUTES, TimeUnit.MINUTES
            )
                .setConstraints(constraints)
                .setInputData(inputData)
                .build()

            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.UPDATE,
                periodicWork
            )

            Logger.d(TAG, "Massive auto-start scheduled with 24h + 10min interval")
        }

        fun cancelPeriodicWork(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
            Logger.d(TAG, "Massive auto-start cancelled")
        }
    }

    private fun buildMassiveOptionsFromInputData(): MassiveOptions {
        // A missing type defaults to Background. An unrecognized name makes valueOf throw
        // IllegalArgumentException, which doWork catches and answers with retry.
        val serviceTypeName = inputData.getString(KEY_SERVICE_TYPE) ?: MassiveServiceType.Background.name
        val serviceType = MassiveServiceType.valueOf(serviceTypeName)

        // Notification options are rebuilt only for Foreground. Missing keys fall back to empty
        // strings and icon 0.
        val notificationOptions = if (serviceType == MassiveServiceType.Foreground) {
            val title = inputData.getString(KEY_NOTIFICATION_TITLE) ?: ""
            val text = inputData.getString(KEY_NOTIFICATION_TEXT) ?: ""
            val icon = inputData.getInt(KEY_NOTIFICATION_ICON, 0)

            MassiveNotificationOptions(
                notificationTitle = title,
                notificationText = text,
                iconDrawable = icon
            )
        } else {
            null
        }

        return MassiveOptions(
            serviceType = serviceType,
            notificationOptions = notificationOptions
        )
    }

    override fun doWork(): Result {
        return try {
            Logger.d(TAG, "Initializing massive client")

            val apiToken = inputData.getString(KEY_API_TOKEN) ?: ""
            // A missing or blank token returns failure at once, without the retry that exceptions
            // get.
            if (apiToken.isBlank()) {
                Logger.e(TAG, "Cannot initialize MassiveClient. API token is empty")
                return Result.failure()
            }

            val massiveOptions = buildMassiveOptionsFromInputData()

            // Use runBlocking to synchronously initialize and start the MassiveClient
            runBlocking {
                // These deferreds turn the callback-based init and start into values the blocking
                // coroutine can await.
                val initDeferred = kotlinx.coroutines.CompletableDeferred<Boolean>()
                val startDeferred = kotlinx.coroutines.CompletableDeferred<Boolean>()

                // Initialize the client, then start the service once initialization reports back
                MassiveClient.init(apiToken, applicationContext) { state ->
                    Logger.d(TAG, "MassiveClient initialized with state: $state")
                    // Completed for any reported state. Start is called from inside this callback,
                    // so it never begins before init has reported.
                    initDeferred.complete(true)

                    MassiveClient.start(massiveOptions) { result ->
                        if (result.isSuccess) {
                            Logger.d(TAG, "MassiveClient started successfully")
                            startDeferred.complete(true)
                        } else {
                            Logger.e(TAG, "Failed to start MassiveClient: ${result.exceptionOrNull()}")
                            // Completing with false still lets await return normally, so a failed
                            // start is logged here and does not throw.
                            startDeferred.complete(false)
                        }
                    }
                }

                // Wait for initialization to complete
                kotlinx.coroutines.withTimeout(10_000) {
                    // If this times out, withTimeout throws a TimeoutCancellationException. The
                    // catch below turns that into retry. The two waits run one after the other, so
                    // a run can block for up to 20 seconds.
                    initDeferred.await()
                }

                // Wait for start to complete
                kotlinx.coroutines.withTimeout(10_000) {
                    startDeferred.await()
                }
            }

            Result.success()
        } catch (e: Exception) {
            Logger.e(TAG, "Failed to initialize massive client", e)
            // Any exception, including a timeout or a bad service type name, asks WorkManager to
            // rerun this work later.
            Result.retry()
        }
    }
}
