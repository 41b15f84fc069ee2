package com.talnevex.sdk.proxy

import unnamed.HttpRequest
import unnamed.SocketListener
import unnamed.SocketSession
import unnamed.WebClient

/** Factory for creating WebSocket connections. */
interface IWebSocketFactory {
    /**
     * The result is nullable, though the default implementation always returns a session.
     */
    fun create(client: WebClient, request: HttpRequest, listener: SocketListener): SocketSession?
}
