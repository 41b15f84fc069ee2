package com.talnevex.sdk.proxy

import kotlinx.coroutines.CoroutineScope

/**
 * Factory for constructing [ProxyClient] instances.
 *
 * Takes a CoroutineScope so ProxyClient.doReconnect can run its
 * delayed reconnect on that scope.
 */
internal interface ProxyClientFactory {
    /**
     * The returned client opens no connection until connect() is called.
     */
    fun create(
        id: String,
        url: String,
        origin: String?,
        pingInterval: Int,
        clientInfo: ProxyWorker.ClientInfo,
        networkInfoProvider: INetworkInfoProvider,
        coScope: CoroutineScope,
    ): ProxyClient
}
