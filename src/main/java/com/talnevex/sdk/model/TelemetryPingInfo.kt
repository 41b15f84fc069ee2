package com.talnevex.sdk.model

import com.squareup.moshi.JsonClass

/**
 * Identifies the sender of an activity ping; no field has a default or is nullable.
 */
@JsonClass(generateAdapter = true)
internal data class TelemetryPingInfo(
    val anonId: String,
    val productId: String,
    val version: String,
    val variant: String,
    val sessionId: String
)
