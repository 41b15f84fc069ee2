package com.talnevex.sdk.proxy

import com.talnevex.sdk.core.Throttler
import com.talnevex.sdk.model.ProxyConfig
import com.talnevex.sdk.model.ProxySessionConfig
import com.talnevex.sdk.system.DeviceType
import com.talnevex.sdk.utils.Logger

import kotlinx.coroutines.CoroutineScope

/**
 * One [ProxyClient] with its own [ProxyProtocol] per endpoint of [proxy]. Built stopped: start()
 * connects every client, stop() closes them (a later start() connects again), cleanup() releases
 * them for good.
 */
internal class ProxyWorker(
    clientInfo: ClientInfo,
    proxy: ProxyConfig,
    throttler: Throttler,
    nwInfoProvider: INetworkInfoProvider,
    statsListener: IStatsListener,
    coScope: CoroutineScope,
    clientFactory: ProxyClientFactory = DefaultProxyClientFactory(),
    protocolFactory: IProxyProtocolFactory = DefaultProxyProtocolFactory(),
) {
    /**
     * What ProxyClient sends in its handshake headers; nodeId is the SDK's anonymous id.
     */
    data class ClientInfo(
        val nodeId: String,
        val productId: String,
        val distId: String,
        val hashedUserId: String?,
        val deviceType: DeviceType
    )

    companion object {
        private const val TAG = "ProxyWorker"
    }

    // Absent session settings take ProxySessionConfig's defaults.
    private val clients: MutableList<Pair<ProxyClient, ProxyProtocol>> = proxy.data.endpoints.map { (id, url) ->
        val client = clientFactory.create(id, url, proxy.data.origin, proxy.data.pingInterval, clientInfo, nwInfoProvider, coScope)
        client to protocolFactory.create(client, throttler, statsListener, proxy.data.session ?: ProxySessionConfig(), coScope)
    }.toMutableList()

    @Synchronized
    fun start() {
        Logger.d(TAG, "Starting ${clients.size} proxy clients")
        clients.forEach { (client, protocol) ->
            // A malformed endpoint URL fails alone; the other clients still connect.
            try {
                client.connect(protocol)
            } catch (e: IllegalArgumentException) {
                Logger.w(TAG, "Cannot connect ${client.id}", e)
            }
        }
    }

    @Synchronized
    fun stop() {
        clients.forEach { (client, _) -> client.close("Proxy worker stopped") }
    }

    @Synchronized
    fun cleanup() {
        stop()
        clients.clear()
    }
}
