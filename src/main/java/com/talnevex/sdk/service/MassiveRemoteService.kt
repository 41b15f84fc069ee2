package com.talnevex.sdk.service

import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.os.HandlerThread
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import android.os.Process
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.IntentCompat
import com.talnevex.sdk.api.OkHttpMassiveApi
import com.talnevex.sdk.core.ICoreResetListener
import com.talnevex.sdk.core.InitCallback
import com.talnevex.sdk.core.MassiveCore
import com.talnevex.sdk.core.State
import com.talnevex.sdk.model.UserId
import com.talnevex.sdk.system.SdkDataStore
import com.talnevex.sdk.system.SystemInfoProvider
import com.talnevex.sdk.telemetry.TelemetryManager
import com.talnevex.sdk.telemetry.makeTelemetryConfig
import com.talnevex.sdk.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import java.lang.ref.WeakReference

/**
 * Runs MassiveCore for RemoteServiceController. Requests arrive as messages on the service's own
 * HandlerThread, and each reply goes to the Messenger the request names, else to the registered
 * client. Core callbacks are posted back to that thread, so the core is only touched there.
 */
internal class MassiveRemoteService : Service(), ICoreResetListener {

    companion object {
        private const val TAG = "Service"

        /** Meta-data key (string) for the backend's base URL; the manifest must set it. */
        const val META_KEY_API_URL: String = "com.talnevex.sdk.api_url"

        /** Meta-data key (string) for the x-api-key value sent to the backend; the manifest must set it. */
        const val META_KEY_API_KEY: String = "com.talnevex.sdk.api_key"

        private const val NOTIFICATION_CHANNEL_ID = "msv.service"
        private const val NOTIFICATION_ID = 7001
    }

    private val mHandlerThread: HandlerThread = HandlerThread("MassiveService", Process.THREAD_PRIORITY_BACKGROUND)
    private lateinit var mHandler: MessageHandler
    private lateinit var mMessenger: Messenger
    /** Shared by every core this service builds; cancelled only in onDestroy. */
    private val mScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var mClient: Messenger? = null
    private var mCore: MassiveCore? = null
    private var mToken: String? = null
    private var mUserId: String? = null

    override fun onCreate() {
        super.onCreate()
        SdkDataStore.init(applicationContext)
        mHandlerThread.start()
        mHandler = MessageHandler(WeakReference(this), mHandlerThread.looper)
        mMessenger = Messenger(mHandler)
    }

    override fun onBind(intent: Intent?): IBinder = mMessenger.binder

    /**
     * START with FG_DATA makes the service foreground; without it the service stays a started
     * background service.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.getStringExtra(MessageKey.COMMAND.name) == CommandName.START.name) {
            IntentCompat.getParcelableExtra(intent, MessageKey.FG_DATA.name, ForegroundServiceData::class.java)
                ?.let { startForeground(it) }
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        dropCore()
        mScope.cancel()
        mHandlerThread.quitSafely()
        super.onDestroy()
    }

    /**
     * Called from a config fetch when the remote config asks for a full reset. The old core is
     * released and a fresh one runs with the same token and user, started if the old one was.
     */
    override fun onCoreResetRequest() {
        mHandler.post {
            val core = mCore ?: return@post
            val wasStarted = core.isStarted()
            dropCore()
            Logger.d(TAG, "Resetting core (started: $wasStarted)")
            try {
                runCore(buildCore().also { mCore = it }, wasStarted) { error ->
                    error?.let { Logger.w(TAG, "Core reset failed: $it") }
                }
            } catch (e: Exception) {
                Logger.e(TAG, "Core reset failed", e)
            }
        }
    }

    internal fun registerClient(client: Messenger?) {
        mClient = client
        reply(client, ServiceMessage.REGISTER_RESULT, true)
    }

    /**
     * A core holding another token or user is replaced. A core already initialized is only
     * started, as its state allows.
     */
    internal fun handleStart(msg: Message) {
        val replyTo = msg.replyTo
        val token = msg.data.getString(MessageKey.TOKEN.name)
        val userId = msg.data.getString(MessageKey.USERID.name)
        if (token.isNullOrBlank()) {
            replyError(replyTo, ServiceMessage.START_RESULT, "No API token")
            return
        }
        try {
            if (token != mToken || userId != mUserId) dropCore()
            mToken = token
            mUserId = userId
            runCore(mCore ?: buildCore().also { mCore = it }, true) { error ->
                if (error == null) reply(replyTo, ServiceMessage.START_RESULT, true)
                else replyError(replyTo, ServiceMessage.START_RESULT, error)
            }
        } catch (e: Exception) {
            Logger.e(TAG, "Failed to build the core", e)
            replyError(replyTo, ServiceMessage.START_RESULT, e.message ?: "Failed to build the core")
        }
    }

    internal fun handleStop(msg: Message) {
        mCore?.stop()
    }

    internal fun handleState(msg: Message) {
        val state = mCore?.state ?: State.NotInitialized
        reply(msg.replyTo, ServiceMessage.STATE_RESULT, true) { putString(MessageKey.RESULT.name, state.name) }
    }

    /**
     * Each entry of a usage map becomes one Bundle {"timestamp": String, "usage": Long}.
     */
    internal fun handleUsage(msg: Message) {
        val replyTo = msg.replyTo
        val core = mCore ?: return replyError(replyTo, ServiceMessage.USAGE_RESULT, "Not initialized")
        core.getUsage { result ->
            result.onSuccess { usage ->
                val bundles = ArrayList(usage.entries.flatMap { entry ->
                    entry.map { (timestamp, value) ->
                        Bundle().apply {
                            putString("timestamp", timestamp)
                            putLong("usage", value)
                        }
                    }
                })
                reply(replyTo, ServiceMessage.USAGE_RESULT, true) { putParcelableArrayList(MessageKey.RESULT.name, bundles) }
            }.onFailure { replyError(replyTo, ServiceMessage.USAGE_RESULT, it.message ?: "Failed to get usage") }
        }
    }

    internal fun handleTotalUsage(msg: Message) {
        val replyTo = msg.replyTo
        val core = mCore ?: return replyError(replyTo, ServiceMessage.TOTAL_USAGE_RESULT, "Not initialized")
        core.getTotalUsage { result ->
            result.onSuccess { total ->
                reply(replyTo, ServiceMessage.TOTAL_USAGE_RESULT, true) { putLong(MessageKey.RESULT.name, total) }
            }.onFailure { replyError(replyTo, ServiceMessage.TOTAL_USAGE_RESULT, it.message ?: "Failed to get total usage") }
        }
    }

    /**
     * Builds a core from the real parts. The backend's address and API key come from the app's
     * manifest meta-data; a missing one throws.
     */
    private fun buildCore(): MassiveCore {
        val metaData = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA).metaData
        val apiUrl = metaData?.getString(META_KEY_API_URL) ?: throw IllegalStateException("No $META_KEY_API_URL meta-data")
        val apiKey = metaData.getString(META_KEY_API_KEY) ?: throw IllegalStateException("No $META_KEY_API_KEY meta-data")
        val api = OkHttpMassiveApi(apiUrl, apiKey)
        val sysInfoProvider = SystemInfoProvider(applicationContext, SdkDataStore)
        val telemetryManager = TelemetryManager(makeTelemetryConfig(sysInfoProvider.anonId), api, mScope)
        return MassiveCore(SdkDataStore, sysInfoProvider, telemetryManager, api, api, this, mScope)
    }

    /**
     * Initializes a fresh core (or skips that for one already initialized) and then starts it if
     * [start]. [onResult] gets null on success or the error, on the service thread. A core whose
     * init failed is dropped, so the next START builds a new one.
     */
    private fun runCore(core: MassiveCore, start: Boolean, onResult: (String?) -> Unit) {
        val startCore = {
            onResult(if (!start || core.start()) null else "Cannot start in state ${core.state}")
        }
        if (core.state != State.NotInitialized) return startCore()
        core.initAsync(mToken!!, UserId.create(mUserId, SdkDataStore), object : InitCallback {
            override fun onSuccess() {
                mHandler.post { startCore() }
            }

            override fun onFailure(error: String) {
                mHandler.post {
                    if (mCore === core) dropCore()
                    onResult(error)
                }
            }
        })
    }

    private fun dropCore() {
        mCore?.cleanup()
        mCore = null
    }

    private fun startForeground(data: ForegroundServiceData) {
        try {
            NotificationManagerCompat.from(this).createNotificationChannel(
                NotificationChannelCompat.Builder(NOTIFICATION_CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                    .setName(data.notificationTitle)
                    .build()
            )
            val notification = NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setContentTitle(data.notificationTitle)
                .setContentText(data.notificationText)
                .setSmallIcon(data.iconDrawable)
                .setOngoing(true)
                .build()
            ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
            SdkDataStore.storeNotificationSettings(data)
        } catch (e: Exception) {
            Logger.e(TAG, "Failed to go foreground", e)
        }
    }

    private fun reply(to: Messenger?, code: ServiceMessage, success: Boolean, fill: Bundle.() -> Unit = {}) {
        val message = Message.obtain(null, code.code())
        message.arg1 = if (success) ServiceMessage.MSG_RESULT_SUCCESS else ServiceMessage.MSG_RESULT_ERROR
        message.data.fill()
        try {
            (to ?: mClient)?.send(message)
        } catch (e: Exception) {
            Logger.w(TAG, "Failed to send ${code.name}: ${e.message}")
        }
    }

    private fun replyError(to: Messenger?, code: ServiceMessage, error: String) {
        reply(to, code, false) { putString(MessageKey.RESULT.name, error) }
    }
}
