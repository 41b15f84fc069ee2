/*
 * Holds the optional proxy configuration, read from the "proxy" JSON key.
 */
package com.talnevex.sdk.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class Workers(
    // Proxy worker config
    val proxy: ProxyConfig?
)
