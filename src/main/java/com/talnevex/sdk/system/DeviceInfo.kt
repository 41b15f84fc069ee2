/*
 * Holds device hardware identity fields and a mobile-or-TV classification.
 */
package com.talnevex.sdk.system

data class DeviceInfo(
    val model: String,
    val brand: String,
    val device: String,
    val abis: String,
    val type: DeviceType
)
