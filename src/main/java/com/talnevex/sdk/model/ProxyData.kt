/*
 * Proxy settings read from JSON; only pingInterval has a default, which is 30.
 */
package com.talnevex.sdk.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class ProxyData(
    val endpoints: Map<String, String>,
    val pingInterval: Int = 30,
    val origin: String?,
    val session: ProxySessionConfig?
)
