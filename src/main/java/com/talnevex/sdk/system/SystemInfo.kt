/*
 * Bundles OS and device details and flattens them into nested maps under the "os" and "device"
 * keys.
 */
package com.talnevex.sdk.system

data class SystemInfo(
    val os: OSInfo,
    val device: DeviceInfo
) {
    /**
     * The type entry uses toString, so it carries the enum name such as "Mobile" rather than the
     * value property.
     */
    fun toMap(): Map<String, Any> {
        val osMap = mapOf(
            "version" to os.version,
            "sdk" to os.sdk
        )
        val deviceMap = mapOf(
            "model" to device.model,
            "brand" to device.brand,
            "device" to device.device,
            "abis" to device.abis,
            "type" to device.type.toString()
        )
        return mapOf("os" to osMap, "device" to deviceMap)
    }
}
