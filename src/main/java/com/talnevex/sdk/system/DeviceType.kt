/*
 * Classifies a device as mobile or TV, each with a lowercase string value.
 */
package com.talnevex.sdk.system

enum class DeviceType(val value: String) {
    Mobile("mobile"),
    TV("tv")
}
