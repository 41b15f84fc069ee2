package com.talnevex.sdk.proxy

import java.net.InetAddress
import java.net.UnknownHostException

/** Result of resolving a hostname's IP address, with blocked/error states. */
sealed class HostResolution {
    /**
     * Blocked keeps both the host name and the address it resolved to.
     */
    data class Blocked(val host: String, val address: InetAddress) : HostResolution()
    data class Unresolved(val cause: java.net.UnknownHostException) : HostResolution()
    data class Allowed(val address: InetAddress) : HostResolution()
}
