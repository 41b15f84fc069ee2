/*
 * Enumerates proxy request kinds, each with an explicit integer code from 1 to 4.
 */
package com.talnevex.sdk.proxy

enum class WsRequestType(val value: Int) {
    WsHTTPRequest(1),
    WsHTTPConnect(2),
    WsHTTPSTunnel(3),
    WsHTTPSEnd(4),
}
