package com.talnevex.sdk.proxy

/**
 * Kind of session by the request that opened it: WsHTTPRequest gives HTTP, WsHTTPConnect HTTPS.
 * value is the key the stats use.
 */
enum class SessionType(val value: String) {
    HTTP("http"),
    HTTPS("https")
}
