/*
 * Abstracts building a ProxyProtocol from its client, throttler, stats listener, session config
 * and coroutine scope, so that the creator can be replaced.
 */
package com.talnevex.sdk.proxy

import com.talnevex.sdk.core.Throttler
import com.talnevex.sdk.model.ProxySessionConfig

import kotlinx.coroutines.CoroutineScope

/** Factory for creating [ProxyProtocol] instances with the given dependencies. */
internal interface IProxyProtocolFactory {
    fun create(
        client: ProxyClient,
        throttler: Throttler,
        statsListener: IStatsListener,
        sessionConfig: ProxySessionConfig,
        coScope: CoroutineScope
    ): ProxyProtocol
}
