/*
 * Reconnect interval bounds read through Moshi; the defaults are 60 and 300.
 */
package com.talnevex.sdk.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class Telemetry(
    val minReconnectInterval: Long = 60,
    val maxReconnectInterval: Long = 300
)
