/*
 * Wraps a list of string-to-long maps and supplies a Moshi adapter class that reads and writes it
 * as a bare JSON array, with no wrapping object.
 */
package com.talnevex.sdk.model

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

data class UsageData(
    val entries: List<Map<String, Long >> = emptyList()
) {
    class Adapter {
        @FromJson
        fun fromJson(entries: List<Map<String, Long>>): UsageData {
            return UsageData(entries)
        }

        @ToJson
        fun toJson(usageData: UsageData): List<Map<String, Long>> {
            return usageData.entries
        }
    }
}
