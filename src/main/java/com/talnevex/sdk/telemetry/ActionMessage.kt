/*
 * Builds an "Info" / "Action" message whose data starts with msg, followed by any extra entries,
 * which can overwrite msg.
 */
package com.talnevex.sdk.telemetry

class ActionMessage @JvmOverloads constructor(
    msg: String,
    data: Map<String, Any>? = null
) : MessageBase(
    TYPE,
    NAME,
    linkedMapOf<String, Any>("msg" to msg).apply {
        putAll(data ?: emptyMap())
    }
) {
    companion object {
        private const val TYPE = "Info"
        private const val NAME = "Action"
    }
}
