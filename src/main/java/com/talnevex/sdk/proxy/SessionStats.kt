package com.talnevex.sdk.proxy

/**
 * Traffic of one ended session: bytes of its frames on the WebSocket both ways, headers included.
 */
data class SessionStats(val wsTraffic: Long)
