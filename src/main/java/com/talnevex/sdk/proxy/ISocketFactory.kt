/*
 * Abstracts plain socket creation so callers need not construct Socket directly.
 */
package com.talnevex.sdk.proxy

import java.net.Socket

interface ISocketFactory {
    fun createSocket(): Socket
}
