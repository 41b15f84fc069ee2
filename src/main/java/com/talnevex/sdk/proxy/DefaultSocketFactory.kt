/*
 * Hands out a new, unconnected java.net.Socket on each call.
 */
package com.talnevex.sdk.proxy

import java.net.Socket

class DefaultSocketFactory : ISocketFactory {
    override fun createSocket(): Socket = Socket()
}
