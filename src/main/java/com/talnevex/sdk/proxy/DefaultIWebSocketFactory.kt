package com.talnevex.sdk.proxy

import java.net.ProtocolException
import java.util.Collections
import java.util.Random

import unnamed.AsyncCall
import unnamed.HttpRequest
import unnamed.NoopEventListener
import unnamed.Platform
import unnamed.Protocol
import unnamed.RealCall
import unnamed.RealSocket
import unnamed.SocketCallback
import unnamed.SocketListener
import unnamed.SocketSession
import unnamed.TaskRunner
import unnamed.WebClient
import unnamed.WebClientBuilder

/** Production [IWebSocketFactory] that opens WebSocket connections through a copy of the given [WebClient]. */
class DefaultIWebSocketFactory : IWebSocketFactory {
    override fun create(client: WebClient, request: HttpRequest, listener: SocketListener): SocketSession {
        // The socket is created before the extensions check so a rejected request still returns a
        // session, already failed.
        val webSocket = RealSocket(TaskRunner.INSTANCE, request, listener, Random(), client.writeTimeoutMillis().toLong(), client.pingIntervalMillis().toLong())
        // A caller-supplied extensions header is refused; this factory sets its own value below.
        if (request.header("Sec-WebSocket-Extensions") != null) {
            webSocket.failWebSocket(
                ProtocolException("Request header not permitted: 'Sec-WebSocket-Extensions'"),
                null,
            )
            return webSocket
        }
        // Copies the given client's settings into a new builder, so the WebSocket call shares its
        // dispatcher and connection pool without altering the original client.
        val clientForWebSocket = WebClientBuilder()
            .dispatcher(client.dispatcher)
            .connectionPool(client.connectionPool)
            .addAll(client.interceptors)
            .addNetworkAll(client.networkInterceptors)
            .eventListenerFactory(client.eventListenerFactory)
            .retryOnConnectionFailure(client.retryOnConnectionFailure)
            .authenticator(client.authenticator)
            .followRedirects(client.followRedirects)
            .followSslRedirects(client.followSslRedirects)
            .cookieJar(client.cookieJar)
            .cache(client.cache)
            .dns(client.dns)
            .proxy(client.proxy)
            .proxySelector(client.proxySelector)
            .proxyAuthenticator(client.proxyAuthenticator)
            .socketFactory(client.socketFactory)
            .connectionSpecs(client.connectionSpecs)
            .protocols(client.protocols)
            .hostnameVerifier(client.hostnameVerifier)
            .certificatePinner(client.certificatePinner)
            .certificateChainCleaner(client.certificateChainCleaner)
            .callTimeout(client.callTimeoutMillis().toLong())
            .connectTimeout(client.connectTimeoutMillis().toLong())
            .readTimeout(client.readTimeoutMillis().toLong())
            .writeTimeout(client.writeTimeoutMillis().toLong())
            .pingInterval(client.pingIntervalMillis().toLong())
            .routeCache(client.routeCache())

        // The WebSocket call reports no events and uses the WebSocket protocol list.
        clientForWebSocket.eventListenerFactory(NoopEventListener())
        // These checks run against RealSocket.ONLY_HTTP1, not the caller's protocols, so they
        // throw only if that fixed list breaks the rules.
        val protocols = ArrayList(RealSocket.ONLY_HTTP1)
        require(protocols.contains(Protocol.H2_PRIOR_KNOWLEDGE) || protocols.contains(Protocol.HTTP_1_1)) {
            "protocols must contain h2_prior_knowledge or http/1.1: $protocols"
        }
        require(!(protocols.contains(Protocol.H2_PRIOR_KNOWLEDGE) && protocols.size > 1)) {
            "protocols containing h2_prior_knowledge cannot use other protocols: $protocols"
        }
        require(!protocols.contains(Protocol.HTTP_1_0)) {
            "protocols must not contain http/1.0: $protocols"
        }

        require(null !in protocols) { "protocols must not contain null" }

        protocols.remove(Protocol.SPDY_3)
        // A changed protocol list makes the copied route cache unusable, so it is dropped.
        if (protocols != clientForWebSocket.protocols) {
            clientForWebSocket.routeCache(null)
        }

        clientForWebSocket.protocols(Collections.unmodifiableList(protocols))

        val client: WebClient = WebClient(clientForWebSocket)
        // Handshake headers; version 13 is the RFC 6455 WebSocket version, and the key comes from
        // webSocket.
        val request: HttpRequest = request.newBuilder()
            .header("Upgrade", "websocket")
            .header("Connection", "Upgrade")
            .header("Sec-WebSocket-Key", webSocket.key())
            .header("Sec-WebSocket-Version", "13")
            .header("Sec-WebSocket-Extensions", "permessage-deflate")
            .build()
        val call = RealCall(client, request, true)
        webSocket.setCall(call)
        val callback = SocketCallback(webSocket, request, 29, false)
        // A call may be enqueued only once; a second attempt throws IllegalStateException.
        check(call.executed.compareAndSet(false, true)) { "Already Executed" }
        call.callStackTrace = Platform.INSTANCE.stackTrace()
        val dispatcher = client.dispatcher
        // readyAsyncCalls is changed only under the dispatcher's monitor; promoteAndExecute is
        // called after the lock is released.
        synchronized(dispatcher) {
            dispatcher.readyAsyncCalls.add(AsyncCall(call, callback))
        }
        dispatcher.promoteAndExecute()
        // Returned before the handshake finishes; the call runs later on the dispatcher.
        return webSocket
    }
}
