/*
 * Builds a new ProxyProtocol on every call, passing the client, throttler, stats listener, session
 * config and scope straight through unchanged, so no state is shared between calls.
 */
package com.talnevex.sdk.proxy

import com.talnevex.sdk.core.Throttler
import com.talnevex.sdk.model.ProxySessionConfig

import kotlinx.coroutines.CoroutineScope

/** Production [IProxyProtocolFactory] that creates a [ProxyProtocol] instance for session management. */
internal class DefaultProxyProtocolFactory : IProxyProtocolFactory {
    override fun create(
        client: ProxyClient,
        throttler: Throttler,
        statsListener: IStatsListener,
        sessionConfig: ProxySessionConfig,
        coScope: CoroutineScope
    ): ProxyProtocol {
        return ProxyProtocol(
            client,
            throttler,
            statsListener,
            sessionConfig,
            coScope
        )
    }
}
