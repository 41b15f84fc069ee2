/*
 * Supplies real ProxyClient objects behind the ProxyClientFactory interface, so callers can swap
 * in another factory; each call builds a new client.
 */
package com.talnevex.sdk.proxy

import kotlinx.coroutines.CoroutineScope

/** Production [ProxyClientFactory] that creates [ProxyClient] instances. */
internal class DefaultProxyClientFactory : ProxyClientFactory {
    override fun create(
        id: String,
        url: String,
        origin: String?,
        pingInterval: Int,
        clientInfo: ProxyWorker.ClientInfo,
        networkInfoProvider: INetworkInfoProvider,
        coScope: CoroutineScope
    ): ProxyClient {
        // Arguments are positional, so they must stay in ProxyClient's constructor order.
        return ProxyClient(
            id,
            url,
            origin,
            pingInterval,
            clientInfo,
            networkInfoProvider,
            coScope
        )
    }
}
