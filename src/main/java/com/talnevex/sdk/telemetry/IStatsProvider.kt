/*
 * Declares a source of a stats map along with its id and name.
 */
package com.talnevex.sdk.telemetry

interface IStatsProvider {
    fun data(): Map<String, Any>
    fun id(): String
    fun name(): String
}
