package com.talnevex.sdk.proxy

/** Provides the current network type. */
interface INetworkInfoProvider {
    /**
     * May return null, so callers must handle a missing network type.
     */
    fun getNetworkType(): String?
}
