package com.talnevex.sdk.proxy

import com.talnevex.sdk.core.Throttler
import com.talnevex.sdk.model.ProxySessionConfig
import com.talnevex.sdk.utils.Logger
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okio.ByteString
import unnamed.RawMessage
import java.util.concurrent.ConcurrentHashMap

/**
 * Serves the backend's frames on one [ProxyClient] (DataUtils: little-endian short type, short
 * session id, payload) through [TunneledSession]s keyed by session id.
 *
 * - WsHTTPRequest (1) and WsHTTPConnect (2): the payload is the target as "host:port" in UTF-8 (an
 *   IPv6 literal in brackets, "[2001:db8::1]:443"). One answer with an empty payload: WsResponseOk
 *   once connected, else the refusal or failure type.
 * - WsHTTPSTunnel (3): the payload goes to the target; what the target sends comes back as
 *   WsResponseOk frames with a non-empty payload. An unknown id answers WsSessionNotFound.
 * - WsHTTPSEnd (4): the session is closed without an answer. The node sends WsResponseEnd when the
 *   target closes or the session idles past activityTimeout.
 */
internal class ProxyProtocol(
    private val client: ProxyClient,
    private val throttler: Throttler,
    private val statsListener: IStatsListener,
    private val sessionConfig: ProxySessionConfig,
    private val coScope: CoroutineScope,
    private val sessionFactory: ITunneledSessionFactory = DefaultTunneledSessionFactory(),
    private val hostResolver: HostResolver = HostResolver(),
) {
    companion object {
        private const val TAG = "ProxyProtocol"
    }

    private val sessions = ConcurrentHashMap<Short, TunneledSession>()

    private val handler = CoroutineExceptionHandler { _, exception ->
        Logger.e(TAG, "Caught exception: $exception")
    }

    fun processMessage(bytes: ByteString) {
        // A frame decodeRequest refuses (shorter than the header, unknown type) is dropped.
        val request = decodeRequest(RawMessage(bytes)) ?: run {
            Logger.w(TAG, "Dropped undecodable message of ${bytes.size} bytes")
            return
        }
        val id = request.sessionId
        when (request.messageType) {
            WsRequestType.WsHTTPRequest -> open(request, SessionType.HTTP)
            WsRequestType.WsHTTPConnect -> open(request, SessionType.HTTPS)
            WsRequestType.WsHTTPSTunnel -> sessions[id]?.write(request.data, request.size)
                ?: client.send(encodeResponse(WsResponseType.WsSessionNotFound, id))
            WsRequestType.WsHTTPSEnd -> sessions.remove(id)?.close()
        }
    }

    /**
     * Throttler first, then HostResolver, then the session connects. The session is registered at
     * once, so tunnel data that follows before the connect completes is queued, not refused.
     */
    private fun open(request: WsRequest, type: SessionType) {
        val id = request.sessionId
        val permission = try {
            throttler.requestNwPermission()
        } catch (e: IllegalStateException) {
            Logger.d(TAG, "Session $id throttled: ${e.message}")
            client.send(encodeResponse(WsResponseType.WsResponseThrottled, id))
            return
        }
        val session = sessionFactory.create(id, sessionConfig, permission, client, coScope, request.size)
        // A reused id replaces its old session.
        sessions.put(id, session)?.close()
        coScope.launch(Dispatchers.IO + handler) {
            val target = String(request.data, Charsets.UTF_8)
            // The port follows the last colon; a missing or bad one gives -1, which connect refuses.
            val host = target.substringBeforeLast(':')
            val port = target.substringAfterLast(':', "").toIntOrNull() ?: -1
            val refusal = when (val resolution = hostResolver.resolve(host)) {
                is HostResolution.Blocked -> WsResponseType.WsResponseConnectPrivateNetRejected
                is HostResolution.Unresolved -> WsResponseType.WsResponseConnectFailureDns
                is HostResolution.Allowed -> {
                    session.connect(resolution.address, port, type, statsListener) { sessions.remove(id, session) }
                    return@launch
                }
            }
            Logger.d(TAG, "Session $id to $host refused: $refusal")
            sessions.remove(id, session)
            session.close(refusal)
        }
    }

    /**
     * Closes every session without an answer, as the link that carried them is gone. Clearing twice
     * is harmless.
     */
    fun clearSessions() {
        sessions.keys.forEach { id -> sessions.remove(id)?.close() }
    }

    /**
     * Releases every session; a later ProxyClient.connect may use this protocol again.
     */
    fun cleanup() {
        clearSessions()
    }
}
