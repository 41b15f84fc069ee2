package com.talnevex.sdk.proxy

import com.talnevex.sdk.core.Throttler
import com.talnevex.sdk.model.ProxySessionConfig
import com.talnevex.sdk.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.io.IOException
import java.net.ConnectException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NoRouteToHostException
import java.net.PortUnreachableException
import java.net.SocketTimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * One target connection for one session id of [client]. The session ends once: on close(), when the
 * target closes or nothing moved for activityTimeout (WsResponseEnd), when the target stays silent
 * for readTimeout while traffic goes on (WsResponseTunnelReadTimeout), when a write to it takes
 * longer than writeTimeout (WsResponseTunnelWriteTimeout), or on a socket error
 * (WsResponseTunnelFailureUnknown). Ending closes the socket, releases [permission] and, for a
 * connected session, reports its traffic. Timeouts are in seconds.
 */
internal class TunneledSession(
    private val sessionId: Short,
    private val sessionConfig: ProxySessionConfig,
    private val permission: Throttler.NwPermission,
    private val client: ProxyClient,
    private val coScope: CoroutineScope,
    wsTraffic: Int = 0,
    socketFactory: ISocketFactory = DefaultSocketFactory(),
) {
    companion object {
        private const val TAG = "TunneledSession"
        private const val BUFFER_SIZE = 16 * 1024
    }

    private val socket = socketFactory.createSocket()
    private val wsTraffic = AtomicLong(wsTraffic.toLong())
    private val ended = AtomicBoolean(false)
    private val writes = Channel<ByteArray>(Channel.UNLIMITED)

    @Volatile
    private var lastActivity = System.currentTimeMillis()

    @Volatile
    private var lastRead = lastActivity

    @Volatile
    private var connected = false

    // Set by connect: reports the stats of a connected session and tells the owner it ended.
    @Volatile
    private var onEnded: (() -> Unit)? = null

    /**
     * Connects within connectTimeout and answers WsResponseOk, or the failure, which ends the
     * session. Blocks: call it off the WebSocket's thread.
     */
    fun connect(address: InetAddress, port: Int, type: SessionType, statsListener: IStatsListener, onEnd: () -> Unit) {
        onEnded = {
            if (connected) statsListener.onSessionStats(type, SessionStats(wsTraffic.get()))
            onEnd()
        }
        val failure = try {
            socket.connect(InetSocketAddress(address, port), sessionConfig.connectTimeout * 1000)
            socket.soTimeout = minOf(sessionConfig.readTimeout, sessionConfig.activityTimeout) * 1000
            null
        } catch (e: SocketTimeoutException) {
            WsResponseType.WsResponseConnectFailureTimeout
        } catch (e: ConnectException) {
            WsResponseType.WsResponseConnectFailureRefused
        } catch (e: NoRouteToHostException) {
            WsResponseType.WsResponseConnectFailureRoute
        } catch (e: PortUnreachableException) {
            WsResponseType.WsResponseConnectFailurePort
        } catch (e: IllegalArgumentException) {
            // Port outside 0..65535.
            WsResponseType.WsResponseConnectFailurePort
        } catch (e: Exception) {
            WsResponseType.WsResponseConnectFailureUnknown
        }
        if (failure != null) {
            Logger.d(TAG, "Session $sessionId connect failed: $failure")
            close(failure)
            return
        }
        connected = true
        // The answer goes out before the reader starts, so it precedes any target data.
        if (ended.get() || !send(encodeResponse(WsResponseType.WsResponseOk, sessionId))) {
            close()
            return
        }
        lastActivity = System.currentTimeMillis()
        lastRead = lastActivity
        coScope.launch(Dispatchers.IO) { readLoop() }
        coScope.launch(Dispatchers.IO) { writeLoop() }
    }

    /**
     * Queues [data] for the target; [wsSize] is the size of the frame that carried it.
     */
    fun write(data: ByteArray, wsSize: Int) {
        wsTraffic.addAndGet(wsSize.toLong())
        lastActivity = System.currentTimeMillis()
        writes.trySend(data)
    }

    /**
     * Ends the session, sending [answer] first when one is given; later calls do nothing.
     */
    fun close(answer: WsResponseType? = null) {
        if (!ended.compareAndSet(false, true)) return
        answer?.let { send(encodeResponse(it, sessionId)) }
        try {
            socket.close()
        } catch (e: IOException) {
            Logger.d(TAG, "Session $sessionId socket close failed", e)
        }
        writes.close()
        permission.finish()
        onEnded?.invoke()
    }

    private fun send(frame: ByteArray): Boolean {
        wsTraffic.addAndGet(frame.size.toLong())
        return client.send(frame) > 0
    }

    private fun readLoop() {
        val buffer = ByteArray(BUFFER_SIZE)
        try {
            val input = socket.getInputStream()
            while (!ended.get()) {
                val count = try {
                    input.read(buffer)
                } catch (e: SocketTimeoutException) {
                    val now = System.currentTimeMillis()
                    if (now - lastActivity >= sessionConfig.activityTimeout * 1000L) {
                        close(WsResponseType.WsResponseEnd)
                    } else if (now - lastRead >= sessionConfig.readTimeout * 1000L) {
                        close(WsResponseType.WsResponseTunnelReadTimeout)
                    }
                    continue
                }
                if (count < 0) {
                    close(WsResponseType.WsResponseEnd)
                    return
                }
                lastRead = System.currentTimeMillis()
                lastActivity = lastRead
                // A link that takes no more frames ends the session without an answer.
                if (!send(encodeResponse(WsResponseType.WsResponseOk, sessionId, buffer.copyOf(count)))) close()
            }
        } catch (e: IOException) {
            // After close() the closed socket lands here too; close() then does nothing.
            close(WsResponseType.WsResponseTunnelFailureUnknown)
        }
    }

    private suspend fun writeLoop() = coroutineScope {
        try {
            val output = socket.getOutputStream()
            for (data in writes) {
                // A write still blocked at writeTimeout ends the session; the closed socket then
                // fails the write.
                val timer = launch {
                    delay(sessionConfig.writeTimeout * 1000L)
                    close(WsResponseType.WsResponseTunnelWriteTimeout)
                }
                try {
                    output.write(data)
                    output.flush()
                } finally {
                    timer.cancel()
                }
                lastActivity = System.currentTimeMillis()
            }
        } catch (e: IOException) {
            close(WsResponseType.WsResponseTunnelFailureUnknown)
        }
    }
}
