/*
 * Abstracts opening a WebSocket; create may return null, so callers must handle having no
 * connection.
 */
package com.talnevex.sdk.proxy

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/** Factory for creating WebSocket connections. */
interface IWebSocketFactory {
    fun create(client: OkHttpClient, request: Request, listener: WebSocketListener): WebSocket?
}
