package com.talnevex.sdk.core

import com.talnevex.sdk.api.ISdkApi
import com.talnevex.sdk.api.ITelemetryApi
import com.talnevex.sdk.config.Configuration
import com.talnevex.sdk.model.RemoteConfig
import com.talnevex.sdk.model.UsageData
import com.talnevex.sdk.model.UserId
import com.talnevex.sdk.proxy.INetworkInfoProvider
import com.talnevex.sdk.proxy.ProxyStatsProvider
import com.talnevex.sdk.proxy.ProxyWorker
import com.talnevex.sdk.system.IDataStore
import com.talnevex.sdk.system.SystemInfoProvider
import com.talnevex.sdk.telemetry.ActionMessage
import com.talnevex.sdk.telemetry.ActivityReporter
import com.talnevex.sdk.telemetry.ActivityStatsManager
import com.talnevex.sdk.telemetry.ClientInfo
import com.talnevex.sdk.telemetry.SystemInfoMessage
import com.talnevex.sdk.telemetry.TelemetryConfig
import com.talnevex.sdk.telemetry.TelemetryManager
import com.talnevex.sdk.usage.IUsageFetcher
import com.talnevex.sdk.usage.NodeUsageFetcher
import com.talnevex.sdk.usage.UsageProvider
import com.talnevex.sdk.usage.UserUsageFetcher
import com.talnevex.sdk.utils.Logger
import com.talnevex.sdk.utils.SafeCallbackWrapper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import java.util.concurrent.TimeUnit

/**
 * Owns the SDK lifecycle: fetches remote config, builds the proxy worker, activity reporter and
 * usage provider, and tracks progress in dataStore as a State.
 */
internal class MassiveCore(
    private val dataStore: IDataStore,
    private val sysInfoProvider: SystemInfoProvider,
    private val telemetryManager: TelemetryManager,
    private val sdkApi: ISdkApi,
    private val telemetryApi: ITelemetryApi,
    private val resetListener: ICoreResetListener,
    private val coScope: CoroutineScope
) {
    companion object {
        /**
         * 60 min × 60 s × 1000 ms = 3,600,000 ms between periodic config fetches.
         */
        private const val CONFIG_FETCH_INTERVAL_MS = 3600000L // 1 hour
        private const val TAG = "Core"
    }
    /**
     * Each component gets a fresh SupervisorJob in place of coScope's job, so a failed coroutine
     * in one does not cancel its siblings.
     */
    private val configuration: Configuration = Configuration(
        sdkApi,
        sysInfoProvider.systemInfo,
        sysInfoProvider.anonId,
        "1.7.0",
        CoroutineScope(coScope.coroutineContext + SupervisorJob())
    )
    private val throttler: Throttler = Throttler(CoroutineScope(coScope.coroutineContext + SupervisorJob()))
    private var activityReporter: ActivityReporter? = null
    private val activityStatsManager: ActivityStatsManager = ActivityStatsManager(ProxyStatsProvider())
    private val nwInfoProvider: INetworkInfoProvider
    private var proxyWorker: ProxyWorker? = null
    private lateinit var remoteConfig: RemoteConfig
    var token: String? = null
        private set
    var hashedUserId: String? = null
        private set
    private var usageProvider: UsageProvider? = null

    init {
        this.nwInfoProvider = object : INetworkInfoProvider {
            override fun getNetworkType(): String {
                return sysInfoProvider.networkType.toString()
            }
        }

        // Every new core starts from NotInitialized whatever the store held, so initAsync on this
        // instance can proceed.
        dataStore.storeState(State.NotInitialized)
    }

    /**
     * Replaces the proxy worker but never starts it; start() or update() does that. With no proxy
     * entry in the config, proxyWorker stays null.
     */
    private fun applyConfig(config: RemoteConfig) {
        Logger.d(TAG, "Applying SDK configuration")

        proxyWorker?.stop()
        proxyWorker?.cleanup()
        proxyWorker = null

        // Reset before the worker is built so the new worker runs under the new throttling.
        throttler.reset(config.throttling)
        config.workers?.proxy?.let { proxy ->
            Logger.d(TAG, "Initializing proxy worker")

            val clientInfo = ProxyWorker.ClientInfo(
                sysInfoProvider.anonId,
                config.productId,
                config.distId,
                hashedUserId,
                sysInfoProvider.systemInfo.device.type
            )

            val statsProvider = activityStatsManager.statsProvider
            statsProvider.setName(proxy.name)

            proxyWorker = ProxyWorker(
                clientInfo,
                proxy,
                throttler,
                nwInfoProvider,
                statsProvider,
                CoroutineScope(coScope.coroutineContext + SupervisorJob())
            )
        }
    }

    /**
     * The network check runs before Initializing is stored, so a failure here leaves the state
     * untouched.
     */
    private fun init(apiToken: String, userId: UserId?, callback: InitCallback) {
        if (!sysInfoProvider.networkAvailable) {
            callback.onFailure("No internet connection")
            return
        }

        dataStore.storeState(State.Initializing)

        configuration.fetch(apiToken) { result ->
            result.getOrNull()?.let { config ->
                try {
                    // remoteConfig must be set before initActivityReporter and initUsageProvider,
                    // which read it.
                    this.token = apiToken
                    this.remoteConfig = config

                    // A null hash is accepted only when the ID is absent; a present ID that fails
                    // to hash aborts init through the catch below.
                    this.hashedUserId = userId?.let { id -> id.getHashed(config.hashingKey) }
                        ?: if (userId != null && userId.isPresent()) {
                            throw Exception("Failed to hash user ID")
                        } else {
                            null
                        }

                    dataStore.storeApiToken(apiToken)
                    this.hashedUserId?.let { dataStore.storeUserId(it) }

                    val clientInfo = ClientInfo(
                        remoteConfig.partnerId,
                        remoteConfig.productId,
                        remoteConfig.distId,
                        this.hashedUserId
                    )

                    telemetryManager.setClientInfo(clientInfo)
                    initActivityReporter(telemetryManager.config, clientInfo)
                    initUsageProvider(this.hashedUserId)

                    // Later fetches go through update(), which rebuilds the worker only when the
                    // config differs.
                    configuration.start(apiToken, CONFIG_FETCH_INTERVAL_MS) { result ->
                        result.getOrNull()?.let { config -> update(config) }
                    }
                    // Builds the worker without starting it; usage begins with start().
                    applyConfig(remoteConfig)
                    sendSysInfo(apiToken)

                    if (remoteConfig.featureFlags.detailedTelemetry) {
                        telemetryManager.sendMessage(
                            message = ActionMessage("Finished init"),
                            topicPrefix = "sdk"
                        ) {
                            Logger.d(TAG, "Finished init event sent")
                        }
                    }

                    // Initialized is stored only after every step succeeded; any exception resets
                    // to NotInitialized.
                    dataStore.storeState(State.Initialized)
                    callback.onSuccess()
                } catch (e: Exception) {
                    dataStore.storeState(State.NotInitialized)
                    Logger.w(TAG, "Failed to init Massive node: ${e.message}")
                    callback.onFailure("Failed to init Massive node: ${e.message}")
                }
            } ?: run {
                callback.onFailure("Failed to fetch the Massive node configuration")
            }
        }
    }

    private fun initActivityReporter(telemetryConfig: TelemetryConfig, clientInfo: ClientInfo) {
        val config = ActivityReporter.Config(
            telemetryConfig,
            clientInfo,
            TimeUnit.SECONDS.toMillis(remoteConfig.telemetry.minReconnectInterval),
            TimeUnit.SECONDS.toMillis(remoteConfig.telemetry.maxReconnectInterval)
        )

        activityReporter = ActivityReporter(
            config,
            activityStatsManager,
            telemetryApi,
            CoroutineScope(coScope.coroutineContext + SupervisorJob())
        )
    }

    private fun initUsageProvider(hashedUserId: String?) {
        // With a hashed user ID usage is fetched per user and product; otherwise per device via
        // the anon ID.
        val fetcher: IUsageFetcher = hashedUserId?.let {
            UserUsageFetcher(sdkApi, it, remoteConfig.productId, remoteConfig.distId)
        } ?: NodeUsageFetcher(sdkApi, sysInfoProvider.anonId)
        usageProvider = UsageProvider(
            fetcher,
            CoroutineScope(coScope.coroutineContext + SupervisorJob()),
            TimeUnit.SECONDS.toMillis(remoteConfig.usage.minFetchInterval.toLong())
        )
    }

    private fun sendSysInfo(clientId: String) {
        // Sent once; the flag is set only on success, so a failed send is retried on a later init.
        if (!dataStore.isSysInfoSent()) {
            telemetryManager.sendMessage(
                message = SystemInfoMessage(clientId, sysInfoProvider.systemInfo),
                topicPrefix = "sysinfo",
            ) { success ->
                Logger.d(TAG, "Sys info sent: $success")
                if (success) {
                    dataStore.setSysInfoSent()
                }
            }
        }
    }

    private fun update(config: RemoteConfig) {
        try {
            // An equal config is ignored, so a routine refetch does not restart the proxy worker.
            if (remoteConfig == config) return
            remoteConfig = config

            // The new config is already stored; reset is left to the listener and nothing else is
            // applied.
            if (config.featureFlags.fullReset) {
                Logger.d(TAG,"Scheduling core reset")
                resetListener.onCoreResetRequest()
                return
            }

            activityReporter?.updateReconnectIntervals(
                TimeUnit.SECONDS.toMillis(remoteConfig.telemetry.minReconnectInterval),
                TimeUnit.SECONDS.toMillis(remoteConfig.telemetry.maxReconnectInterval)
            )
            usageProvider?.updateMinFetchInterval(TimeUnit.SECONDS.toMillis(remoteConfig.usage.minFetchInterval.toLong()))

            applyConfig(remoteConfig)
            // applyConfig leaves the new worker stopped, so it is restarted only if usage was
            // running.
            if (isStarted()) proxyWorker?.start()
        } catch (e: Exception) {
            Logger.d(TAG,"Failed to update configuration", e)
        }
    }

    /**
     * Releases components without changing the stored state.
     */
    fun cleanup() {
        proxyWorker?.cleanup()
        proxyWorker = null

        configuration.stop()
        throttler.stop()
        activityReporter?.cleanup()
    }

    internal val state: State?
        get() = dataStore.getState()

    fun getTotalUsage(block: (Result<Long>) -> Unit) {
        // usageProvider exists only after init succeeded; before that the block receives an
        // IllegalStateException.
        usageProvider?.getTotalUsage(block) ?: run {
            Logger.e(TAG, "UsageProvider not initialized")
            block(Result.failure(IllegalStateException("UsageProvider not initialized")))
        }
    }

    fun getUsage(block: (Result<UsageData>) -> Unit) {
        usageProvider?.getUsage(block) ?: run {
            Logger.e(TAG, "UsageProvider not initialized")
            block(Result.failure(IllegalStateException("UsageProvider not initialized")))
        }
    }

    fun initAsync(apiToken: String, userId: UserId?, callback: InitCallback) {
        Logger.d(TAG, "Init Massive")

        // Every callback passes through SafeCallbackWrapper.
        val callback = SafeCallbackWrapper(callback)
        // Only NotInitialized proceeds; Stopped counts as already initialized.
        when (dataStore.getState()) {
            State.NotInitialized -> {
                init(apiToken, userId, callback)
            }
            State.Initialized, State.Started, State.Stopped -> {
                callback.onFailure("Already initialized")
            }
            State.Initializing -> {
                callback.onFailure("Initializing")
            }
        }
    }

    fun isStarted(): Boolean {
        return dataStore.getState() == State.Started
    }

    fun start(): Boolean {
        Logger.d(TAG, "Start usage on ${dataStore.getState()}")

        // remoteConfig is read only in states reached after init assigned it.
        return when (dataStore.getState()) {
            State.Initialized,
            State.Stopped -> {
                Logger.d(TAG, "Starting usage")

                if (remoteConfig.featureFlags.detailedTelemetry) {
                    telemetryManager.sendMessage(
                        message = ActionMessage("Usage started"),
                        topicPrefix = "sdk"
                    ) {
                        Logger.d(TAG, "Start usage event sent")
                    }
                }

                proxyWorker?.start()
                activityReporter?.start()

                dataStore.storeState(State.Started)
                true
            }

            State.NotInitialized,
            State.Initializing -> {
                false
            }

            // Starting twice is a no-op that still reports success.
            State.Started -> {
                true
            }
        }
    }

    fun stop(): Boolean {
        Logger.d(TAG, "Stop usage on ${dataStore.getState()}")

        return when (dataStore.getState()) {
            State.Started -> {
                Logger.d(TAG, "Stopping usage")

                if (remoteConfig.featureFlags.detailedTelemetry) {
                    telemetryManager.sendMessage(
                        message = ActionMessage("Usage stopped"),
                        topicPrefix = "sdk"
                    ) {
                        Logger.d(TAG, "Stop usage event sent")
                    }
                }
                proxyWorker?.stop()
                activityReporter?.stop()

                // Stopping returns to Initialized, not Stopped, so start() can run again.
                dataStore.storeState(State.Initialized)
                true
            }

            State.Initialized,
            State.Stopped -> {
                true
            }

            State.NotInitialized,
            State.Initializing -> {
                false
            }
        }
    }
}
