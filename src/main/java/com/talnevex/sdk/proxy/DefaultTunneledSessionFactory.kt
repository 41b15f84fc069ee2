/*
 * Builds one TunneledSession per call by forwarding the session ID, config, network permission,
 * client, scope and traffic count unchanged to its constructor.
 */
package com.talnevex.sdk.proxy

import com.talnevex.sdk.core.Throttler
import com.talnevex.sdk.model.ProxySessionConfig

import kotlinx.coroutines.CoroutineScope

/** Production [ITunneledSessionFactory] that creates [TunneledSession] instances. */
internal class DefaultTunneledSessionFactory : ITunneledSessionFactory {
    /**
     * An override cannot declare its own defaults, so wsTraffic takes the interface's default of 0
     * when callers omit it.
     */
    override fun create(
        sessionId: Short,
        sessionConfig: ProxySessionConfig,
        permission: Throttler.NwPermission,
        client: ProxyClient,
        coScope: CoroutineScope,
        wsTraffic: Int
    ): TunneledSession {
        return TunneledSession(
            sessionId,
            sessionConfig,
            permission,
            client,
            coScope,
            wsTraffic
        )
    }
}
