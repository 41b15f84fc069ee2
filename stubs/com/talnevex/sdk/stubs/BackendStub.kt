package com.talnevex.sdk.stubs

import com.squareup.moshi.Moshi
import com.talnevex.sdk.model.FeatureFlags
import com.talnevex.sdk.model.ProxyConfig
import com.talnevex.sdk.model.ProxyData
import com.talnevex.sdk.model.RemoteConfig
import com.talnevex.sdk.model.Telemetry
import com.talnevex.sdk.model.Throttling
import com.talnevex.sdk.model.Usage
import com.talnevex.sdk.model.UsageData
import com.talnevex.sdk.model.Workers
import com.talnevex.sdk.proxy.WsRequestType
import com.talnevex.sdk.proxy.WsResponseType
import com.talnevex.sdk.proxy.encodeMessage
import okhttp3.Headers
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import okio.ByteString.Companion.toByteString
import java.io.Closeable
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.TreeMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * Stand-in for the SDK's backend, which can't be had here: its HTTP API (shared/NOTES.md) and the
 * proxy server that hands nodes their connections, both on one loopback OkHttp MockWebServer.
 *
 * HTTP (every path checks x-api-key against [apiKey]):
 * - POST sdk/config?uid=… answers a RemoteConfig whose one proxy endpoint is this server's own
 *   WebSocket ([PROXY_PATH]); hashingKey, throttling, telemetry, usage and featureFlags are this
 *   object's properties, read on each fetch, so a run can change them (fullReset, …) between fetches.
 * - GET sdk/node/usage?nodeId and sdk/user/usage?userId&productId&distId answer the tunnel bytes
 *   this stand-in relayed (both ways) through that node's links (X-Massive-Anon-Id) or that user's
 *   (X-User-Id, X-Product-Id, X-Dist-Id), one {hour: bytes} entry per hour, as UsageData reads it.
 * - POST telemetry and telemetry/ping keep (source, body) in [telemetryReceived] / [pingsReceived];
 *   the ping answers {"interval": [pingInterval]}.
 *
 * Proxy: the node's WebSocket comes to [PROXY_PATH]; [connect], [send], [read] and [end] drive one
 * session on the latest link in the frame format of proxy/DataUtils.kt.
 */
internal class BackendStub(
    @Volatile var hashingKey: String = "stub-hashing-key",
    @Volatile var throttling: Throttling = Throttling(),
    @Volatile var telemetry: Telemetry = Telemetry(),
    @Volatile var usage: Usage = Usage(),
    @Volatile var featureFlags: FeatureFlags = FeatureFlags(),
    private val pingInterval: Long = 60,
    val apiKey: String = "stub-api-key",
) : Closeable {
    companion object {
        const val PROXY_PATH = "/proxy"
        private const val PRODUCT_ID = "stub-product"
        private const val DIST_ID = "stub-dist"
    }

    private val moshi = Moshi.Builder().add(UsageData.Adapter()).build()
    private val server = MockWebServer()
    private val relayed = HashMap<List<String?>, TreeMap<String, Long>>()
    private val sessions = ConcurrentHashMap<Short, Session>()
    private val lastId = AtomicInteger()
    private val received = CopyOnWriteArrayList<Pair<String?, String>>()
    private val pings = CopyOnWriteArrayList<Pair<String?, String>>()

    @Volatile
    private var link: Link? = null

    /** What telemetry received: (source query parameter, JSON body). */
    val telemetryReceived: List<Pair<String?, String>> get() = received

    /** What telemetry/ping received: (source query parameter, JSON body). */
    val pingsReceived: List<Pair<String?, String>> get() = pings

    /** Base URL of the HTTP API, for the app's meta-data. */
    val baseUrl: String get() = server.url("/").toString()

    /** The handshake headers of the node's latest open link, null while none is open. */
    val nodeHeaders: Headers? get() = link?.headers

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = answer(request)
        }
        server.start()
    }

    private fun answer(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return MockResponse().setResponseCode(400)
        if (url.encodedPath == PROXY_PATH) return MockResponse().withWebSocketUpgrade(Link(request.headers))
        if (request.getHeader("x-api-key") != apiKey) return MockResponse().setResponseCode(401)
        val body = request.body.readUtf8()
        return when (url.encodedPath) {
            "/sdk/config" -> if (url.queryParameter("uid").isNullOrBlank()) MockResponse().setResponseCode(400) else json(config())
            "/sdk/node/usage" -> json(usage(listOf("node", url.queryParameter("nodeId"))))
            "/sdk/user/usage" -> json(usage(listOf("user", url.queryParameter("userId"),
                url.queryParameter("productId"), url.queryParameter("distId"))))
            "/telemetry" -> MockResponse().also { received.add(url.queryParameter("source") to body) }
            "/telemetry/ping" -> json("{\"interval\":$pingInterval}").also { pings.add(url.queryParameter("source") to body) }
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun json(body: String) = MockResponse().setHeader("Content-Type", "application/json").setBody(body)

    private fun config(): String {
        val endpoint = "ws://${server.hostName}:${server.port}$PROXY_PATH"
        val proxy = ProxyConfig(ProxyData(mapOf("stub" to endpoint), 30, null, null), "stub-proxy")
        val config = RemoteConfig("BackendStub", hashingKey, "stub-partner", PRODUCT_ID, DIST_ID, null,
            Workers(proxy), throttling, telemetry, usage, featureFlags)
        return moshi.adapter(RemoteConfig::class.java).toJson(config)
    }

    private fun usage(key: List<String?>): String {
        val entries = synchronized(relayed) { relayed[key]?.map { mapOf(it.key to it.value) } }
        return moshi.adapter(UsageData::class.java).toJson(UsageData(entries ?: emptyList()))
    }

    private fun count(link: Link, bytes: Int) {
        val hour = Instant.now().truncatedTo(ChronoUnit.HOURS).toString()
        synchronized(relayed) {
            link.keys.forEach { relayed.getOrPut(it) { TreeMap() }.merge(hour, bytes.toLong(), Long::plus) }
        }
    }

    /**
     * Asks the node to connect to [host]:[port] (WsHTTPConnect); waits up to [timeoutSeconds] for a
     * link and then for the node's answer. Returns the session id and the answer, null if none came.
     */
    fun connect(host: String, port: Int, timeoutSeconds: Long = 10): Pair<Short, WsResponseType?> {
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(timeoutSeconds)
        var link = this.link
        while (link == null && System.nanoTime() < deadline) {
            Thread.sleep(50)
            link = this.link
        }
        link ?: throw IllegalStateException("No node connected")
        val id = lastId.incrementAndGet().toShort()
        val session = Session(link).also { sessions[id] = it }
        session.link.send(WsRequestType.WsHTTPConnect, id, "$host:$port".toByteArray())
        val code = session.frames.poll(timeoutSeconds, TimeUnit.SECONDS)?.first
        val answer = WsResponseType.entries.find { it.value == code }
        if (answer != WsResponseType.WsResponseOk) sessions.remove(id)
        return id to answer
    }

    /** Sends [bytes] to the target through the node (WsHTTPSTunnel). */
    fun send(id: Short, bytes: ByteArray) {
        val session = sessions[id] ?: throw IllegalStateException("No session $id")
        if (session.link.send(WsRequestType.WsHTTPSTunnel, id, bytes)) count(session.link, bytes.size)
    }

    /**
     * The next bytes the target sent; an empty array once the node ended the session (End,
     * SessionNotFound or a failure), null if nothing came within [timeoutSeconds].
     */
    fun read(id: Short, timeoutSeconds: Long = 10): ByteArray? {
        val session = sessions[id] ?: return ByteArray(0)
        val (code, payload) = session.frames.poll(timeoutSeconds, TimeUnit.SECONDS) ?: return null
        if (code != WsResponseType.WsResponseOk.value || payload.isEmpty()) {
            sessions.remove(id)
            return ByteArray(0)
        }
        count(session.link, payload.size)
        return payload
    }

    /** Ends the session (WsHTTPSEnd); the node closes its socket to the target. */
    fun end(id: Short) {
        sessions.remove(id)?.let { it.link.send(WsRequestType.WsHTTPSEnd, id, ByteArray(0)) }
    }

    override fun close() {
        link?.socket?.close(1001, "BackendStub closed")
        server.shutdown()
    }

    private class Session(val link: Link) {
        val frames = LinkedBlockingQueue<Pair<Int, ByteArray>>()
    }

    /** One node's WebSocket; its handshake headers name the node and user its traffic counts for. */
    private inner class Link(val headers: Headers) : WebSocketListener() {
        val keys = listOfNotNull(listOf("node", headers["X-Massive-Anon-Id"]),
            headers["X-User-Id"]?.let { listOf("user", it, headers["X-Product-Id"], headers["X-Dist-Id"]) })

        @Volatile
        var socket: WebSocket? = null

        fun send(type: WsRequestType, id: Short, payload: ByteArray) =
            socket?.send(encodeMessage(type.value, id, payload).toByteString()) ?: false

        override fun onOpen(webSocket: WebSocket, response: Response) {
            socket = webSocket
            link = this
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            if (bytes.size < 4) return
            val buffer = ByteBuffer.wrap(bytes.toByteArray()).order(ByteOrder.LITTLE_ENDIAN)
            val type = buffer.short.toInt()
            val id = buffer.short
            sessions[id]?.frames?.add(type to ByteArray(buffer.remaining()).also { buffer.get(it) })
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(code, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = gone()

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone()

        private fun gone() {
            if (link === this) link = null
            sessions.entries.removeIf { it.value.link === this }
        }
    }
}
