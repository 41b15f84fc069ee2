/*
 * Holds the network throttling settings, which default to NwThrottling() when absent.
 */
package com.talnevex.sdk.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class Throttling(
    // Network throttling config
    @Json(name = "NW")
    val nw: NwThrottling = NwThrottling()
)
