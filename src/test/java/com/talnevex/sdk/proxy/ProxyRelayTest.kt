/*
 * Drives a ProxyWorker through the backend side of its WebSocket. The factories build real
 * ProxyClient, ProxyProtocol and TunneledSession objects, but sockets are redirected, node-side
 * links are kept and reconnect delays are recorded. setUp enqueues one upgrade, starts the worker
 * and waits for the link. Each test then writes request frames with send and checks the node's
 * replies in order with expect.
 */
package com.talnevex.sdk.proxy

import com.talnevex.sdk.core.Throttler
import com.talnevex.sdk.model.NwThrottling
import com.talnevex.sdk.model.ProxyConfig
import com.talnevex.sdk.model.ProxyData
import com.talnevex.sdk.model.ProxySessionConfig
import com.talnevex.sdk.model.Throttling
import com.talnevex.sdk.system.DeviceType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.ConnectException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS

/**
 * A ProxyWorker's real ProxyClient and ProxyProtocol against a local WebSocket server standing in
 * for the backend. Targets are a non-private documentation address that is never contacted: the
 * test's socket factory connects such sockets to a loopback server instead.
 */
@RunWith(RobolectricTestRunner::class)
class ProxyRelayTest {
    private companion object {
        const val PUBLIC = "198.51.100.7"
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val server = MockWebServer()
    /**
     * Port 0 takes any free port; it listens on loopback only and stands in for every target the
     * node opens.
     */
    private val target = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    private val links = LinkedBlockingQueue<WebSocket>()
    /**
     * Each binary frame the node sent over the link, in arrival order; expect takes them one at a
     * time.
     */
    private val frames = LinkedBlockingQueue<ByteString>()
    /**
     * Each value ProxyClient passes to its trailing lambda; the reconnect tests read these as
     * backoff delays.
     */
    private val delays = LinkedBlockingQueue<Long>()
    private val clientSides = LinkedBlockingQueue<WebSocket>()
    private val throttler = Throttler(scope)
    private val stats = ProxyStatsProvider()
    private lateinit var worker: ProxyWorker
    private lateinit var link: WebSocket

    private val sockets = object : ISocketFactory {
        override fun createSocket() = object : Socket() {
            override fun connect(endpoint: SocketAddress, timeout: Int) {
                // Only PUBLIC:443 is accepted; any other endpoint throws ConnectException, so a
                // session to another target cannot reach a real host.
                if (endpoint != InetSocketAddress(PUBLIC, 443)) throw ConnectException("unexpected $endpoint")
                super.connect(target.localSocketAddress, timeout)
            }
        }
    }

    private val clients = object : ProxyClientFactory {
        override fun create(
            id: String, url: String, origin: String?, pingInterval: Int, clientInfo: ProxyWorker.ClientInfo,
            networkInfoProvider: INetworkInfoProvider, coScope: CoroutineScope,
        ) = ProxyClient(id, url, origin, pingInterval, clientInfo, networkInfoProvider, coScope, webSockets) { delays.add(it) }
    }

    // Keeps the node's side of each link, so a test can drop it.
    private val webSockets = object : IWebSocketFactory {
        override fun create(client: OkHttpClient, request: Request, listener: WebSocketListener) =
            DefaultIWebSocketFactory().create(client, request, listener).also { clientSides.add(it) }
    }

    private val sessions = object : ITunneledSessionFactory {
        override fun create(
            sessionId: Short, sessionConfig: ProxySessionConfig, permission: Throttler.NwPermission,
            client: ProxyClient, coScope: CoroutineScope, wsTraffic: Int,
        ) = TunneledSession(sessionId, sessionConfig, permission, client, coScope, wsTraffic, sockets)
    }

    private val protocols = object : IProxyProtocolFactory {
        override fun create(
            client: ProxyClient, throttler: Throttler, statsListener: IStatsListener,
            sessionConfig: ProxySessionConfig, coScope: CoroutineScope,
        ) = ProxyProtocol(client, throttler, statsListener, sessionConfig, coScope, sessions)
    }

    /**
     * Each enqueued upgrade serves one connection attempt. Its listener queues the backend end of
     * the link and every frame received on it.
     */
    private fun upgrade() = MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            links.add(webSocket)
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            frames.add(bytes)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // Replying to the node's close completes the close handshake on the backend side.
            webSocket.close(code, null)
        }
    })

    @Before
    fun setUp() {
        server.enqueue(upgrade())
        // The single endpoint is the mock server's root, so the worker's first connection takes
        // the upgrade enqueued just above.
        val proxy = ProxyConfig(ProxyData(mapOf("e1" to "ws://${server.hostName}:${server.port}/"), 30, null, null), "proxy")
        val info = ProxyWorker.ClientInfo("node", "product", "dist", null, DeviceType.Mobile)
        val network = object : INetworkInfoProvider {
            override fun getNetworkType(): String? = null
        }
        worker = ProxyWorker(info, proxy, throttler, network, stats, scope, clients, protocols)
        worker.start()
        // Blocks until the node's WebSocket opens; after 5 s poll returns null and the !! fails
        // setup.
        link = links.poll(5, SECONDS)!!
    }

    @After
    fun tearDown() {
        // The worker is cleaned up while the server is still up, and the scope is cancelled last.
        worker.cleanup()
        server.shutdown()
        target.close()
        scope.cancel()
    }

    /**
     * Frames carry the request type's value, the id as a Short and the payload bytes.
     */
    private fun send(type: WsRequestType, id: Int, payload: String = "") =
        link.send(encodeMessage(type.value, id.toShort(), payload.toByteArray()).toByteString())

    /**
     * The whole encoded frame is compared; if nothing arrives within 5 s, poll returns null and
     * the assertion fails.
     */
    private fun expect(type: WsResponseType, id: Int, payload: String = "") =
        assertEquals(encodeResponse(type, id.toShort(), payload.toByteArray()).toByteString(), frames.poll(5, SECONDS))

    @Test
    fun relaysBothWaysAndEnds() {
        send(WsRequestType.WsHTTPConnect, 7, "$PUBLIC:443")
        // accept returns the node's socket, which the factory redirected here from PUBLIC:443.
        val accepted = target.accept()
        expect(WsResponseType.WsResponseOk, 7)
        send(WsRequestType.WsHTTPSTunnel, 7, "ping")
        val read = ByteArray(4)
        // Reads exactly the four tunnelled bytes.
        accepted.getInputStream().readNBytes(read, 0, 4)
        assertEquals("ping", String(read))
        accepted.getOutputStream().write("pong".toByteArray())
        expect(WsResponseType.WsResponseOk, 7, "pong")
        accepted.close()
        // Closing the target's socket makes the node end the session on its own.
        expect(WsResponseType.WsResponseEnd, 7)
        // 20 (connect) + 4 (ok) + 8 (ping) + 8 (pong) + 4 (end) bytes on the link.
        var data = stats.data()
        // Stats may not be there yet, so this checks up to 50 times, 100 ms apart, until they
        // appear.
        for (i in 0 until 50) if (data.isEmpty()) Thread.sleep(100).also { data = stats.data() }
        // Traffic is counted under "https", with the one session.
        assertEquals(mapOf("https" to mapOf("sessions" to 1L, "traffic" to 44L)), data)

        // The backend ends a session: the target sees the socket close.
        send(WsRequestType.WsHTTPRequest, 8, "$PUBLIC:443")
        val second = target.accept()
        expect(WsResponseType.WsResponseOk, 8)
        send(WsRequestType.WsHTTPSEnd, 8)
        // -1 means end of stream: the node closed the socket after WsHTTPSEnd.
        assertEquals(-1, second.getInputStream().read())
    }

    @Test
    fun throttledConnectIsRefused() {
        // A limit of zero connections refuses every new connect.
        throttler.reset(Throttling(NwThrottling(maxConnections = 0)))
        send(WsRequestType.WsHTTPConnect, 1, "$PUBLIC:443")
        expect(WsResponseType.WsResponseThrottled, 1)
    }

    @Test
    fun privateAddressIsRefused() {
        // localhost is private, so the reply is the private-network rejection rather than Ok.
        send(WsRequestType.WsHTTPConnect, 2, "localhost:80")
        expect(WsResponseType.WsResponseConnectPrivateNetRejected, 2)
    }

    @Test
    fun unknownSessionIsReported() {
        // Id 99 was never connected.
        send(WsRequestType.WsHTTPSTunnel, 99, "data")
        expect(WsResponseType.WsSessionNotFound, 99)
    }

    @Test
    fun reconnectsAfterDroppedLink() {
        // The second upgrade serves the reconnect.
        server.enqueue(upgrade())
        // Cancelling the node's own side drops the link without a close handshake.
        clientSides.take().cancel()
        assertNotNull(links.poll(5, SECONDS))
        // Backoff 1000 ms plus up to 10 s of jitter.
        assertTrue(delays.single() in 1000L..11_000L)
    }

    @Test
    fun noReconnectAfter403() {
        // The reconnect is refused with 403; the upgrade behind it would serve any further
        // attempt.
        server.enqueue(MockResponse().setResponseCode(403))
        server.enqueue(upgrade())
        clientSides.take().cancel()
        Thread.sleep(1000)
        // Two requests: setUp's upgrade and the refused attempt. The queued upgrade was never
        // reached, so no attempt followed the 403.
        assertEquals(2, server.requestCount)
        // The one delay is the one before the refused attempt.
        assertEquals(1, delays.size)
    }
}
