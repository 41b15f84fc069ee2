/*
 * Holds a telemetry message's type, name and data map.
 */
package com.talnevex.sdk.telemetry

open class MessageBase(val type: String, val name: String, val data: Map<String, Any>)
