/*
 * Pairs a ProxyData payload with a name; both are required.
 */
package com.talnevex.sdk.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class ProxyConfig(
  val data: ProxyData,
  val name: String
)
