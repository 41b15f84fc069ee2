package com.talnevex.sdk.proxy

import java.util.Random

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.internal.concurrent.TaskRunner
import okhttp3.internal.ws.RealWebSocket

/** Production [IWebSocketFactory] that opens WebSocket connections through a copy of the given [OkHttpClient]. */
class DefaultIWebSocketFactory : IWebSocketFactory {
    override fun create(client: OkHttpClient, request: Request, listener: WebSocketListener): WebSocket {
        // The socket is created before the extensions check so a rejected request still returns a
        // session, already failed.
        val webSocket = RealWebSocket(TaskRunner.INSTANCE, request, listener, Random(), client.pingIntervalMillis.toLong(), null, client.minWebSocketMessageToCompress)
        // connect refuses a caller-supplied Sec-WebSocket-Extensions header, copies the client
        // (no events, HTTP/1.1 only), adds the RFC 6455 handshake headers and enqueues the call on
        // the client's dispatcher.
        webSocket.connect(client)
        // Returned before the handshake finishes; the call runs later on the dispatcher.
        return webSocket
    }
}
