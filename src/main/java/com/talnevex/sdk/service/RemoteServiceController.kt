/*
 * Drives a service in a separate component over Messenger IPC, so callers get each answer as a
 * Result instead of handling raw messages. Each request first goes through ensureServiceBinding,
 * which binds and waits for the REGISTER_CLIENT handshake. It then sends one command and blocks on
 * a CompletableDeferred that MessageHandler completes on a background HandlerThread when the
 * matching reply arrives. Shared state is mService plus one pending deferred per request kind,
 * each cleared in a finally block after its wait. Starting and stopping the service as a started
 * or foreground service uses plain intents, separate from the binding. The Context is held weakly,
 * and once it is collected every call fails with ContextExpiredException.
 */
package com.talnevex.sdk.service

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.Process
import androidx.core.content.ContextCompat
import com.talnevex.sdk.core.State
import com.talnevex.sdk.exceptions.ContextExpiredException
import com.talnevex.sdk.exceptions.MassiveServiceConnectionException
import com.talnevex.sdk.exceptions.MassiveStartCancelledException
import com.talnevex.sdk.exceptions.MassiveStartException
import com.talnevex.sdk.exceptions.MassiveUnknownStateException
import com.talnevex.sdk.utils.Logger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import java.lang.ref.WeakReference
import java.util.concurrent.CancellationException

class RemoteServiceController(context: Context) : IServiceController {

    companion object {
        /**
         * Log tag shared by the controller and its nested MessageHandler.
         */
        private const val TAG = "SC"
        /** Wait time for the start (and state) result in milliseconds. */
        private const val RESULT_START_TIMEOUT_MS: Long = 30000
        /** Wait time for the usage results in milliseconds. */
        private const val RESULT_USAGE_TIMEOUT_MS: Long = 30000

        /** Default Messenger bind timeout (ms) if no [META_KEY_BIND_TIMEOUT_MS] meta-data is set. */
        internal const val DEFAULT_BIND_TIMEOUT_MS: Long = 5_000L

        /** Meta-data key (integer, milliseconds) for overriding [DEFAULT_BIND_TIMEOUT_MS] via manifest. */
        const val META_KEY_BIND_TIMEOUT_MS: String = "com.talnevex.sdk.bind_timeout_ms"

        /**
         * Bounds for a positive manifest override of the bind timeout; a value outside this range
         * is clamped, not rejected.
         */
        internal const val MIN_BIND_TIMEOUT_MS: Long = 1_000L
        internal const val MAX_BIND_TIMEOUT_MS: Long = 60_000L

        /**
         * Reads this app's own manifest meta-data. Any exception, such as a failed package lookup,
         * is logged and yields DEFAULT_BIND_TIMEOUT_MS, so construction never fails here.
         */
        private fun readBindTimeoutMs(context: Context): Long {
            return try {
                val ai = context.packageManager.getApplicationInfo(
                    context.packageName, PackageManager.GET_META_DATA
                )
                readBindTimeoutMs(ai.metaData)
            } catch (e: Exception) {
                Logger.e(TAG, "Failed to read bind timeout from manifest: ${e.message}")
                DEFAULT_BIND_TIMEOUT_MS
            }
        }

        /** Parses the bind timeout from manifest meta-data, clamped to [MIN_BIND_TIMEOUT_MS]..[MAX_BIND_TIMEOUT_MS]. */
        @Suppress("DEPRECATION")
        internal fun readBindTimeoutMs(metaData: Bundle?): Long {
            // A missing key or a null bundle both become -1, so zero, negative and absent values
            // all fall back to the default. For example, 200 becomes 1000, 120000 becomes 60000
            // and 7000 stays 7000.
            val raw = metaData?.getInt(META_KEY_BIND_TIMEOUT_MS, -1) ?: -1
            if (raw <= 0) return DEFAULT_BIND_TIMEOUT_MS
            return raw.toLong().coerceIn(MIN_BIND_TIMEOUT_MS, MAX_BIND_TIMEOUT_MS)
        }
    }

    /**
     * Set in onServiceConnected once REGISTER_CLIENT was sent, and cleared on disconnect, stop and
     * failed waits; ensureServiceBinding treats non-null as already bound.
     */
    private var mService: Messenger? = null
    /**
     * Service replies are handled on this thread's looper, so they can arrive while a caller
     * thread is blocked in runBlocking waiting for them.
     */
    private val mHandlerThread: HandlerThread = HandlerThread("ServiceController", Process.THREAD_PRIORITY_BACKGROUND)

    /**
     * Must run before mIncomingMessenger is initialised below, because properties and init blocks
     * run in declaration order and the looper of an unstarted HandlerThread is null.
     */
    init {
        mHandlerThread.start()
    }

    /**
     * Sent as replyTo with every outgoing message, so all service replies land in MessageHandler;
     * the WeakReference keeps the handler from holding the controller alive.
     */
    private val mIncomingMessenger: Messenger = Messenger(MessageHandler(WeakReference(this), mHandlerThread.looper))
    private val mServiceConnection: ServiceConnection = object : ServiceConnection {
        // Assigns mService only after REGISTER_CLIENT was handed to the remote messenger; the
        // registration outcome arrives later as REGISTER_RESULT and completes or cancels
        // mPendingConnectResult.
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            Logger.d(TAG, "Service connected")
            val messenger = Messenger(binder)
            if (!sendMessage(messenger, ClientMessage.REGISTER_CLIENT)) {
                Logger.d(TAG, "Failed to send message to server. Probably it is dead.")
                return
            }
            this@RemoteServiceController.mService = messenger
        }

        // Only the pending start wait is cancelled here, which makes awaitStart return
        // MassiveStartCancelledException; the other waits end by their own timeout.
        override fun onServiceDisconnected(name: ComponentName?) {
            Logger.d(TAG, "Service disconnected")
            this@RemoteServiceController.mService = null
            mPendingStartResult?.cancel()
        }
    }

    /** Messenger handshake timeout (ms) from [META_KEY_BIND_TIMEOUT_MS] or [DEFAULT_BIND_TIMEOUT_MS]. */
    private val mBindTimeoutMs: Long = readBindTimeoutMs(context)
    private var mContext: WeakReference<Context> = WeakReference(context)
    private var mPendingConnectResult: CompletableDeferred<Unit>? = null
    private var mPendingStateResult: CompletableDeferred<String?>? = null
    private var mPendingStartResult: CompletableDeferred<Result<Unit>>? = null
    private var mPendingUsageResult: CompletableDeferred<Result<List<Map<String, Long>>>>? = null
    private var mPendingTotalUsageResult: CompletableDeferred<Result<Long>>? = null

    /**
     * Cancelling a deferred makes its await throw CancellationException, which each await method
     * catches and turns into a failure result.
     */
    override fun cancelPending() {
        mPendingConnectResult?.cancel()
        mPendingStateResult?.cancel()
        mPendingStartResult?.cancel()
        mPendingUsageResult?.cancel()
        mPendingTotalUsageResult?.cancel()
    }

    /**
     * Same pattern as getTotalUsage, getUsage and start: an expired context fails first, then a
     * failed binding gives MassiveServiceConnectionException, otherwise the matching await method
     * produces the result.
     */
    override suspend fun getState(): Result<State> {
        val context = mContext.get()
        if (context == null) {
            return Result.failure(ContextExpiredException())
        }
        if (ensureServiceBinding(context)) {
            return awaitState(context)
        }
        return Result.failure(MassiveServiceConnectionException())
    }

    override suspend fun getTotalUsage(): Result<Long> {
        val context = mContext.get()
        if (context == null) {
            return Result.failure(ContextExpiredException())
        }
        if (ensureServiceBinding(context)) {
            return awaitTotalUsage(context)
        }
        return Result.failure(MassiveServiceConnectionException())
    }

    override suspend fun getUsage(): Result<List<Map<String, Long>>> {
        val context = mContext.get()
        if (context == null) {
            return Result.failure(ContextExpiredException())
        }
        if (ensureServiceBinding(context)) {
            return awaitUsage(context)
        }
        return Result.failure(MassiveServiceConnectionException())
    }

    /**
     * Needs no binding: it scans the services reported by ActivityManager and reports true when
     * any entry's class name equals MassiveRemoteService.
     */
    override fun isRunning(): Result<Boolean> {
        val context = mContext.get()
        if (context == null) {
            return Result.failure(ContextExpiredException())
        }
        val runningServices = context.getSystemService(Context.ACTIVITY_SERVICE)
            .let { (it as ActivityManager).getRunningServices(Int.MAX_VALUE) }
        val isRunning = runningServices.count { it.service.className == MassiveRemoteService::class.java.name } > 0
        return Result.success(isRunning)
    }

    /**
     * Both branches send COMMAND=START, so the service is started in addition to any binding. A
     * non-null data also carries FG_DATA and goes through the foreground start path; failures are
     * logged at warn level and returned unchanged.
     */
    override fun makeBoundServiceStarted(data: ForegroundServiceData?): Result<Unit> {
        val context = mContext.get()
        if (context == null) {
            return Result.failure(ContextExpiredException())
        }
        val result: Result<Unit>
        if (data != null) {
            val intent = Intent(context, MassiveRemoteService::class.java).apply {
                putExtra("COMMAND", "START")
                putExtra("FG_DATA", data)
            }
            result = startForegroundServiceWithResult(context, intent)
            result.exceptionOrNull()?.let {
                Logger.w(TAG, "Failed to make service foreground: ${it.message}")
            }
        } else {
            val intent = Intent(context, MassiveRemoteService::class.java).apply {
                putExtra("COMMAND", "START")
            }
            result = startBackgroundServiceWithResult(context, intent)
            result.exceptionOrNull()?.let {
                Logger.w(TAG, "Failed to make service started: ${it.message}")
            }
        }
        return result
    }

    override suspend fun start(apiToken: String, userId: String?): Result<Unit> {
        val context = mContext.get()
        if (context == null) {
            return Result.failure(ContextExpiredException())
        }
        if (ensureServiceBinding(context)) {
            return awaitStart(apiToken, userId, context)
        }
        return Result.failure(MassiveServiceConnectionException())
    }

    /**
     * Pending waits are cancelled first so blocked callers return at once. STOP is sent over the
     * current binding, then stopService and unbindService run; unbind errors, such as not being
     * bound, are only logged, so a live context always gives success.
     */
    override fun stop(): Result<Unit> {
        cancelPending()
        val context = mContext.get()
        if (context == null) {
            return Result.failure(ContextExpiredException())
        }
        sendMessage(mService, ClientMessage.STOP)
        val intent = Intent(context, MassiveRemoteService::class.java)
        val result = stopServiceWithResult(context, intent)
        result.exceptionOrNull()?.let {
            Logger.d(TAG, "Failed to stop the service: $it")
        }
        try {
            context.unbindService(mServiceConnection)
        } catch (e: Exception) {
            Logger.d(TAG, "Failed to unbind service: ${e.message}")
        }
        mService = null
        return Result.success(Unit)
    }

    /**
     * Every message carries SENDER_ID and replyTo. A null m skips the send and still yields true,
     * so only a thrown exception, such as a dead remote, gives false.
     */
    private fun sendMessage(m: Messenger?, command: ClientMessage, data: Bundle? = null): Boolean {
        try {
            val message = Message.obtain(null, command.code())
            if (data != null) message.data = data
            message.data.putString("SENDER_ID", "msv.controller")
            message.replyTo = mIncomingMessenger
            m?.send(message)
            return true
        } catch (e: Exception) {
            Logger.d(TAG, "Failed to send message", e)
            return false
        }
    }

    /**
     * Returns true at once when mService is set. Otherwise it binds with BIND_AUTO_CREATE and
     * blocks up to mBindTimeoutMs for the registration reply, unbinding on every failing path.
     */
    private suspend fun ensureServiceBinding(appContext: Context): Boolean {
        if (mService != null) {
            Logger.d(TAG, "Service binding already exists")
            return true
        }
        // Created before bindService, so a REGISTER_RESULT that arrives quickly already has a
        // deferred to complete.
        mPendingConnectResult = CompletableDeferred<Unit>()
        Logger.d(TAG, "Ensure service binding")
        // Start service binding
        var success = false
        try {
            val flag = Context.BIND_AUTO_CREATE
            val serviceIntent = Intent(appContext, MassiveRemoteService::class.java)
            success = appContext.bindService(serviceIntent, mServiceConnection, flag)
        } catch (e: Exception) {
            Logger.e(TAG, "Failed to bind to the service: ${e.message}")
        }
        try {
            // A false result from bindService still leaves the connection to be released with
            // unbindService.
            if (!success) {
                mPendingConnectResult = null
                appContext.unbindService(mServiceConnection)
                return false
            }
            // Wait for the service to confirm the client registration
            runBlocking(Dispatchers.IO) {
                withTimeoutOrNull(mBindTimeoutMs) {
                    mPendingConnectResult?.await()
                }
            }
        } catch (e: CancellationException) {
            Logger.w(TAG, "Service binding canceled")
            mService = null
            appContext.unbindService(mServiceConnection)
            return false
        } catch (e: Exception) {
            Logger.e(TAG, "Unknown error while awaiting connection: ${e.message}")
            mService = null
            appContext.unbindService(mServiceConnection)
            return false
        } finally {
            mPendingConnectResult = null
        }
        // A timeout alone does not fail here: this check only sees whether onServiceConnected got
        // a messenger. For example, no connection within the default 5000 ms leaves mService null
        // and returns false.
        if (mService == null) {
            Logger.e(
                TAG,
                "Failed to make service binding (bind timeout; registration did not complete in time)"
            )
            appContext.unbindService(mServiceConnection)
            return false
        }
        return true
    }

    /**
     * Waits for the START_RESULT reply, bounded by [RESULT_START_TIMEOUT_MS].
     * [mPendingStartResult] is cancelled when the service disconnects.
     */
    private suspend fun awaitStart(apiToken: String, userId: String?, appContext: Context): Result<Unit> {
        // The START message carries TOKEN, plus USERID only when userId is non-null.
        mPendingStartResult = CompletableDeferred()
        try {
            val startData = Bundle()
            startData.putString("TOKEN", apiToken)
            userId?.let {
                startData.putString("USERID", it)
            }
            if (!sendMessage(mService, ClientMessage.START, startData)) {
                mPendingStartResult = null
                appContext.unbindService(mServiceConnection)
                return Result.failure(MassiveServiceConnectionException())
            }
            val result = runBlocking(Dispatchers.IO) {
                withTimeoutOrNull(RESULT_START_TIMEOUT_MS) {
                    mPendingStartResult?.await()
                }
            }
            // A timeout after 30000 ms leaves result null, so the !! throws NullPointerException,
            // which the generic catch below turns into MassiveStartException with an unbind.
            return result!!
        } catch (e: CancellationException) {
            Logger.d(TAG, "Massive start canceled", e)
            appContext.unbindService(mServiceConnection)
            return Result.failure(MassiveStartCancelledException())
        } catch (e: Exception) {
            Logger.d(TAG, "Unknown error while awaiting Massive start: ${e.message}")
            appContext.unbindService(mServiceConnection)
            return Result.failure(MassiveStartException())
        } finally {
            mPendingStartResult = null
        }
    }

    /**
     * The reply is an enum name matched against State.values(). A null reply (service error), a
     * timeout, a cancellation or a name that matches no entry all end in
     * MassiveUnknownStateException.
     */
    private suspend fun awaitState(appContext: Context): Result<State> {
        mPendingStateResult = CompletableDeferred()
        var result: String? = null
        try {
            if (!sendMessage(mService, ClientMessage.GET_STATE)) {
                mPendingStateResult = null
                appContext.unbindService(mServiceConnection)
                return Result.failure(MassiveServiceConnectionException())
            }
            result = runBlocking(Dispatchers.IO) {
                withTimeoutOrNull(RESULT_START_TIMEOUT_MS) {
                    mPendingStateResult?.await()
                }
            }
        } catch (e: CancellationException) {
            Logger.d(TAG, "Massive state canceled", e)
            appContext.unbindService(mServiceConnection)
        } catch (e: Exception) {
            Logger.d(TAG, "Unknown error while awaiting state: ${e.message}")
            appContext.unbindService(mServiceConnection)
        } finally {
            mPendingStateResult = null
        }
        return result
            ?.let { name ->
                State.values().firstOrNull { it.name == name }
            }
            ?.let { Result.success(it) }
            ?: Result.failure(MassiveUnknownStateException())
    }

    /**
     * A timeout leaves result null and becomes the generic failure at the end. Cancellation
     * becomes its own failure, and any other exception is passed through as the failure cause.
     */
    private suspend fun awaitTotalUsage(appContext: Context): Result<Long> {
        mPendingTotalUsageResult = CompletableDeferred()
        var result: Result<Long>? = null
        try {
            if (!sendMessage(mService, ClientMessage.GET_TOTAL_USAGE)) {
                mPendingTotalUsageResult = null
                appContext.unbindService(mServiceConnection)
                return Result.failure(MassiveServiceConnectionException())
            }
            result = runBlocking(Dispatchers.IO) {
                withTimeoutOrNull(RESULT_USAGE_TIMEOUT_MS) {
                    mPendingTotalUsageResult?.await()
                }
            }
        } catch (e: CancellationException) {
            Logger.d(TAG, "Get total usage canceled", e)
            appContext.unbindService(mServiceConnection)
            result = Result.failure(Exception("Get total usage canceled"))
        } catch (e: Exception) {
            Logger.d(TAG, "Unknown error while awaiting total usage: ${e.message}")
            appContext.unbindService(mServiceConnection)
            result = Result.failure(e)
        } finally {
            mPendingTotalUsageResult = null
        }
        return result ?: Result.failure(Exception("Failed to get total usage"))
    }

    /**
     * Follows awaitTotalUsage step for step, with GET_USAGE, mPendingUsageResult and the
     * list-of-maps reply.
     */
    private suspend fun awaitUsage(appContext: Context): Result<List<Map<String, Long>>> {
        mPendingUsageResult = CompletableDeferred()
        var result: Result<List<Map<String, Long>>>? = null
        try {
            if (!sendMessage(mService, ClientMessage.GET_USAGE)) {
                mPendingUsageResult = null
                appContext.unbindService(mServiceConnection)
                return Result.failure(MassiveServiceConnectionException())
            }
            result = runBlocking(Dispatchers.IO) {
                withTimeoutOrNull(RESULT_USAGE_TIMEOUT_MS) {
                    mPendingUsageResult?.await()
                }
            }
        } catch (e: CancellationException) {
            Logger.d(TAG, "Get usage canceled", e)
            appContext.unbindService(mServiceConnection)
            result = Result.failure(Exception("Get usage canceled"))
        } catch (e: Exception) {
            Logger.d(TAG, "Unknown error while awaiting usage: ${e.message}")
            appContext.unbindService(mServiceConnection)
            result = Result.failure(e)
        } finally {
            mPendingUsageResult = null
        }
        return result ?: Result.failure(Exception("Failed to get usage"))
    }

    /** Starts the background service and returns a Result with success or failure. */
    private fun startBackgroundServiceWithResult(context: Context, intent: Intent): Result<Unit> = try {
        context.startService(intent)
        Result.success(Unit)
    } catch (e: Exception) {
        Result.failure(e)
    }

    /** Starts the foreground service and returns a Result with success or failure. */
    private fun startForegroundServiceWithResult(context: Context, intent: Intent): Result<Unit> = try {
        // From API 26 the foreground start path is used, which obliges the started service to call
        // startForeground promptly; older versions use a plain startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(context, intent)
        } else {
            context.startService(intent)
        }
        Result.success(Unit)
    } catch (e: Exception) {
        Result.failure(e)
    }

    /** Stops the service and returns a Result with success or failure. */
    private fun stopServiceWithResult(context: Context, intent: Intent): Result<Unit> = try {
        // The boolean returned by stopService is discarded, so success only means no exception was
        // thrown.
        context.stopService(intent)
        Result.success(Unit)
    } catch (e: Exception) {
        Result.failure(e)
    }

    /**
     * Matches each reply's what code to one pending deferred, with arg1 == 0 meaning success. A
     * reply whose deferred is already null, for example after a timeout, is dropped, as is every
     * reply once the controller has been collected.
     */
    class MessageHandler(
        private val controller: WeakReference<RemoteServiceController>, looper: Looper
    ) : Handler(looper) {
        override fun handleMessage(msg: Message) {
            val thisRef = this.controller.get()
            if (thisRef != null) {
                if (msg.what == ServiceMessage.REGISTER_RESULT.code()) {
                    if (msg.arg1 == 0) {
                        Logger.d(TAG, "Client successfully registered")
                        thisRef.mPendingConnectResult?.complete(Unit)
                    } else {
                        Logger.d(TAG, "Client registration failed")
                        // Cancelling rather than completing makes ensureServiceBinding's await
                        // throw, so a rejected registration takes its CancellationException path.
                        thisRef.mPendingConnectResult?.cancel()
                    }
                } else if (msg.what == ServiceMessage.START_RESULT.code()) {
                    Logger.d(TAG, "Received message from service: ${msg.arg1}")
                    if (msg.arg1 == 0) {
                        thisRef.mPendingStartResult?.complete(Result.success(Unit))
                    } else {
                        // The service's error text is only logged; the caller receives a plain
                        // MassiveStartException.
                        val errorMessage = msg.data.getString("RESULT") ?: ""
                        Logger.e(TAG, "Failed to start Massive: $errorMessage")
                        thisRef.mPendingStartResult?.complete(Result.failure(MassiveStartException()))
                    }
                } else if (msg.what == ServiceMessage.STATE_RESULT.code()) {
                    Logger.d(TAG, "Received message from service: ${msg.arg1}")
                    if (msg.arg1 == 0) {
                        thisRef.mPendingStateResult?.complete(msg.data.getString("RESULT"))
                    } else {
                        val errorMessage = msg.data.getString("RESULT") ?: ""
                        Logger.e(TAG, "Failed to get Massive state: $errorMessage")
                        // Completing with null rather than failing lets awaitState map the error
                        // to MassiveUnknownStateException.
                        thisRef.mPendingStateResult?.complete(null)
                    }
                } else if (msg.what == ServiceMessage.USAGE_RESULT.code()) {
                    Logger.d(TAG, "Received usage result from service: ${msg.arg1}")
                    if (msg.arg1 == 0) {
                        // Each Bundle becomes a one-entry map from timestamp to usage; for
                        // example, timestamp t1 with usage 42 gives mapOf("t1" to 42L). A missing
                        // timestamp gives key "", a missing usage gives 0, and a missing list
                        // gives an empty successful result.
                        val usageList = msg.data.getParcelableArrayList<Bundle>("RESULT")
                        val usageMaps = usageList?.map { bundle ->
                            mapOf((bundle.getString("timestamp") ?: "") to bundle.getLong("usage"))
                        } ?: emptyList()
                        thisRef.mPendingUsageResult?.complete(Result.success(usageMaps))
                    } else {
                        val errorMessage = msg.data.getString("RESULT") ?: "Unknown error"
                        Logger.e(TAG, "Failed to get usage: $errorMessage")
                        thisRef.mPendingUsageResult?.complete(Result.failure(Exception(errorMessage)))
                    }
                } else if (msg.what == ServiceMessage.TOTAL_USAGE_RESULT.code()) {
                    Logger.d(TAG, "Received total usage result from service: ${msg.arg1}")
                    if (msg.arg1 == 0) {
                        // Bundle.getLong returns 0 when RESULT is absent, so a success reply
                        // without a value reads as zero usage.
                        val totalUsage = msg.data.getLong("RESULT")
                        thisRef.mPendingTotalUsageResult?.complete(Result.success(totalUsage))
                    } else {
                        val errorMessage = msg.data.getString("RESULT") ?: "Unknown error"
                        Logger.e(TAG, "Failed to get total usage: $errorMessage")
                        thisRef.mPendingTotalUsageResult?.complete(Result.failure(Exception(errorMessage)))
                    }
                } else {
                    // Unrecognised codes go to the base Handler, which does nothing with them.
                    super.handleMessage(msg)
                }
            }
        }
    }
}
