/*
 * Looks up a hostname and sorts the result into three outcomes: Allowed for a public address,
 * Blocked for loopback, link-local, wildcard or private ranges, and Unresolved when the lookup
 * throws UnknownHostException.
 */
package com.talnevex.sdk.proxy

import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.UnknownHostException

/** Resolves a hostname to an IP address and checks whether it points to a private/reserved address. */
class HostResolver {
    fun resolve(host: String): HostResolution {
        return try {
            // May block during a DNS lookup; an IP literal is only parsed.
            val address = InetAddress.getByName(host)
            if (isPrivateAddress(address)) {
                HostResolution.Blocked(host, address)
            } else {
                HostResolution.Allowed(address)
            }
        } catch (cause: UnknownHostException) {
            HostResolution.Unresolved(cause)
        }
    }

    companion object {
        private fun isPrivateAddress(address: InetAddress): Boolean {
            if (address.isLoopbackAddress || address.isLinkLocalAddress || address.isAnyLocalAddress) {
                return true
            }

            val bytes = address.address
            return when (address) {
                is Inet4Address -> {
                    val first = bytes[0].toInt() and 0xFF
                    val second = bytes[1].toInt() and 0xFF

                    first == 10 ||
                            (first == 172 && second in 16..31) ||
                            (first == 192 && second == 168) ||
                            (first == 169 && second == 254) ||
                            (first == 100 && second in 64..127)
                }
                is Inet6Address -> {
                    val first = bytes[0].toInt() and 0xFF
                    // A first byte of 0xFC or 0xFD covers the unique local range fc00::/7.
                    first == 0xFC || first == 0xFD
                }
                else -> false
            }
        }
    }
}
