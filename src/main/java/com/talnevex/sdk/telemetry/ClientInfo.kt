/*
 * Holds partner, product and distribution ids plus an optional user id.
 */
package com.talnevex.sdk.telemetry

data class ClientInfo(
    val partnerId: String, val productId: String, val distId: String, val userId: String? = null
)
