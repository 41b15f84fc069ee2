/*
 * Answers two questions about the device's current network: whether it is connected, and which
 * transport it uses.
 */
package com.talnevex.sdk.system

import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/**
 * Reads the active network from ConnectivityManager on every call.
 */
internal class NetworkInfo(private val connectivityManager: ConnectivityManager) {
    /**
     * Uses the deprecated activeNetworkInfo API; no active network counts as unavailable.
     */
    @Suppress("DEPRECATION")
    fun isNetworkAvailable(): Boolean = connectivityManager.activeNetworkInfo?.isConnected == true

    fun getNetworkType(): NetworkType {
        val network = connectivityManager.activeNetwork ?: return NetworkType.UNKNOWN
        val caps = connectivityManager.getNetworkCapabilities(network) ?: return NetworkType.UNKNOWN
        // Order settles ties: a network with both Wi-Fi and cellular transports reports WIFI, and
        // any transport not listed gives UNKNOWN.
        return when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> NetworkType.WIFI
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> NetworkType.CELLULAR
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> NetworkType.ETHERNET
            else -> NetworkType.UNKNOWN
        }
    }
}
