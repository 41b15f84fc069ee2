/*
 * Holds the identity fields that are attached to every telemetry event.
 */
package com.talnevex.sdk.telemetry

data class TelemetryConfig (
    val anonId: String,
    val productId: String,
    val version: String,
    val sessionId: String,
    val variant: String
)
