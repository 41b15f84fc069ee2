package com.talnevex.sdk.model

import com.squareup.moshi.JsonClass

/**
 * The server's answer to a ping: seconds to wait before the next one.
 */
@JsonClass(generateAdapter = true)
internal data class TelemetryPingData(
    val interval: Long
)
