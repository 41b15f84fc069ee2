/*
 * Enumerates connection kinds: Wi-Fi, cellular, Ethernet, or unknown.
 */
package com.talnevex.sdk.system

enum class NetworkType {
    WIFI, CELLULAR, ETHERNET, UNKNOWN
}
