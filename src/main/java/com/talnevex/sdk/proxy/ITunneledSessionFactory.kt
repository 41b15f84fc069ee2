package com.talnevex.sdk.proxy

import com.talnevex.sdk.core.Throttler
import com.talnevex.sdk.model.ProxySessionConfig

import kotlinx.coroutines.CoroutineScope

/** Factory for creating [TunneledSession] instances with the given configuration and dependencies. */
internal interface ITunneledSessionFactory {
    /**
     * wsTraffic defaults to 0 when omitted; sessionId is a 16-bit short, matching the message
     * header.
     */
    fun create(
        sessionId: Short,
        sessionConfig: ProxySessionConfig,
        permission: Throttler.NwPermission,
        client: ProxyClient,
        coScope: CoroutineScope,
        wsTraffic: Int = 0
    ): TunneledSession
}
