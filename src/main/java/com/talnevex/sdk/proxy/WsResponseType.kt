/*
 * Enumerates proxy response statuses with explicit integer codes: WsResponseOk is 0, and codes 1
 * through 14 cover generic failure, end, session not found, throttling, and the connect, tunnel
 * and private-network failures.
 */
package com.talnevex.sdk.proxy

enum class WsResponseType(val value: Int) {
    WsResponseOk(0),
    WsResponseGenericFailure(1),
    WsResponseEnd(2),
    WsSessionNotFound(3),
    WsResponseThrottled(4),
    WsResponseConnectFailureDns(5),
    WsResponseConnectFailureRoute(6),
    WsResponseConnectFailurePort(7),
    WsResponseConnectFailureTimeout(8),
    WsResponseConnectFailureRefused(9),
    WsResponseConnectFailureUnknown(10),
    WsResponseTunnelReadTimeout(11),
    WsResponseTunnelWriteTimeout(12),
    WsResponseTunnelFailureUnknown(13),
    WsResponseConnectPrivateNetRejected(14),
}
