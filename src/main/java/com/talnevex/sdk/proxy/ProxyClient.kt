package com.talnevex.sdk.proxy

import com.talnevex.sdk.system.DeviceType
import com.talnevex.sdk.utils.Logger
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import java.util.concurrent.TimeUnit

/**
 * One WebSocket connection that reconnects with jittered exponential backoff until close() or a
 * 403 response.
 */
internal class ProxyClient(
    val id: String,
    private val url: String,
    private val origin: String?,
    private val pingInterval: Int,
    private val clientInfo: ProxyWorker.ClientInfo,
    private val networkInfoProvider: INetworkInfoProvider,
    private val coScope: CoroutineScope,
    private val webSocketFactory: IWebSocketFactory = DefaultIWebSocketFactory(),
    private val delayHandler: suspend (Long) -> Unit = { delay(it) },
) {

    enum class Status {
        DISCONNECTED,
        CONNECTING,
        CONNECTED
    }

    companion object {
        private const val TAG = "ProxyClient"
        private const val MSV_ORIGIN_SCHEME = "massivesdk-android"
        // Close code used when the client closes the WebSocket itself.
        const val WS_NORMAL_CLOSURE = 1000
        const val RECONNECT_MIN_MS = 1000L
        const val RECONNECT_MAX_MS = 30_000L
        const val MIN_SIZE_TO_COMPRESS = 1024 * 1024L
        const val CLIENT_VERSION = "4"
    }

    // Read timeout 0 disables it so an idle socket stays open; pings at pingInterval seconds keep
    // it alive; messages of at least 1 MiB are compressed.
    private val client = OkHttpClient.Builder()
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .pingInterval(pingInterval.toLong(), TimeUnit.SECONDS)
        .minWebSocketMessageToCompress(MIN_SIZE_TO_COMPRESS)
        .build()

    // Logs exceptions thrown by the reconnect coroutines instead of letting them propagate.
    private val handler = CoroutineExceptionHandler { _, exception ->
        Logger.e(TAG, "Caught exception: $exception")
    }

    private lateinit var protocol: ProxyProtocol

    @Volatile
    private var status: Status = Status.DISCONNECTED

    // Typed as WebSocket (not RealWebSocket) because the factory returns the
    // interface.
    @Volatile
    private var webSocket: WebSocket? = null

    private var reconnectDelay = 0L

    private val webSocketListener: WebSocketListener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            Logger.d(TAG, "Connected to server ${id}")
            status = Status.CONNECTED
            reconnectDelay = 0
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            Logger.d(TAG, "Connection ${id} closing ($code): $reason")
            // Sessions are cleared here and again in onClosed; clearing twice must stay harmless.
            protocol.clearSessions()
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            Logger.d(TAG, "Connection ${id} closed ($code): $reason")
            protocol.clearSessions()
            status = Status.DISCONNECTED
            doReconnect()
        }

        @Suppress("UNUSED_PARAMETER")
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            Logger.d(TAG, "Connection ${id} failure: ${t.message}")
            protocol.clearSessions()
            status = Status.DISCONNECTED
            // A 403 is final: status stays DISCONNECTED and no reconnect is scheduled.
            if (response?.code == 403) {
                // Forbidden
                return
            }
            doReconnect()
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            protocol.processMessage(bytes)
        }
    }

    private fun doConnect() {
        var requestUrl = url
        // HttpUrl only parses http and https, so ws/wss are mapped to them; any other scheme makes
        // toHttpUrl throw.
        if (requestUrl.startsWith("ws:", ignoreCase = true)) {
            requestUrl = "http:" + requestUrl.substring(3)
        } else if (requestUrl.startsWith("wss:", ignoreCase = true)) {
            requestUrl = "https:" + requestUrl.substring(4)
        }

        val httpUrl = requestUrl.toHttpUrl()
        val requestBuilder = Request.Builder()
        requestBuilder.url(httpUrl)
        requestBuilder.header("X-Massive-Anon-Id", clientInfo.nodeId)
        requestBuilder.header("X-Version", CLIENT_VERSION)
        requestBuilder.header("X-Type", makeClientType(clientInfo.deviceType))
        requestBuilder.header("X-Network-Type", (networkInfoProvider.getNetworkType() ?: "unknown").lowercase())
        requestBuilder.header("X-Product-Id", clientInfo.productId)
        requestBuilder.header("X-Dist-Id", clientInfo.distId)

        clientInfo.hashedUserId?.let {
            requestBuilder.header("X-User-Id", it)
        }

        if (origin != null) {
            requestBuilder.header("Origin", "$MSV_ORIGIN_SCHEME://$origin")
        }

        val request = requestBuilder.build()
        webSocket = webSocketFactory.create(client, request, webSocketListener)
    }

    private fun doReconnect() {
        // Guard on both status and the webSocket reference: close() nulls the
        // WebSocket, which stops any further reconnects.
        if (status != Status.DISCONNECTED || webSocket == null) return
        status = Status.CONNECTING
        // reconnectDelay starts at 0 and onOpen resets it, so doubling then clamping gives 1000,
        // 2000, 4000, 8000, 16000, then 30000 ms.
        reconnectDelay *= 2
        reconnectDelay = reconnectDelay.coerceIn(RECONNECT_MIN_MS, RECONNECT_MAX_MS)

        // Jitter of 0..10,000 ms inclusive, added on top of the backoff.
        val nextDelay = (0..RECONNECT_MIN_MS.toInt() * 10).random()

        coScope.launch(handler) {
            // taskQueue handles task running sequentially, all pending tasks are cancelled
            // after cancelAll() is called. So after cleaning up the queue, handshake will
            // happen at only once at most.
            delayHandler(reconnectDelay + nextDelay)
            // close() may have fired during the delay window and nulled
            // this.webSocket. If so, don't reconnect.
            if (webSocket == null) {
                Logger.d(TAG, "Reconnect skipped for ${id} — close() observed during delay")
                return@launch
            }
            // Cancels the old socket's call and pending work before a new one is created.
            webSocket?.run { cancel() }
            doConnect()
        }
    }

    fun close(reason: String) {
        val ws = webSocket
        // Nulled before closing so the onClosed that follows makes doReconnect return without
        // reconnecting.
        webSocket = null
        // close() may run before connect(), when protocol is still unassigned.
        if (::protocol.isInitialized) {
            protocol.cleanup()
        }
        ws?.run { close(WS_NORMAL_CLOSURE, reason) }
    }

    fun connect(p: ProxyProtocol) {
        protocol = p
        doConnect()
    }

    // Returns data.size once queued and 0 when there is no socket, it is closing or failed, or the
    // buffer would overflow; an empty array also returns 0.
    fun send(data: ByteArray): Int {
        var queued = 0
        webSocket?.run {
            val byteString = data.toByteString()
            // WebSocket.send refuses a closing or failed socket and, past 16 MiB of buffered bytes,
            // closes it with 1001 and refuses.
            if (!send(byteString)) return 0
            queued = data.size
        }
        return queued
    }
}

internal fun makeClientType(t: DeviceType): String {
    return "android-${t.value}"
}
