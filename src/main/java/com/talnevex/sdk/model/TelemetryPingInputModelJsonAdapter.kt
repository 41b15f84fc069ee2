/*
 * Converts TelemetryPingInputModel to and from a JSON object with the keys "@timestamp", "info"
 * and "data". Each value is handed to its own adapter, which is obtained from Moshi once at
 * construction. fromJson matches key names by index against a prebuilt options table, skips
 * unknown keys, and holds the values in locals until it builds the model. toJson always writes the
 * three keys in this fixed order.
 */
package com.talnevex.sdk.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

import unnamed.an

@Suppress("DEPRECATION")
internal class TelemetryPingInputModelJsonAdapter(moshi: Moshi) : JsonAdapter<TelemetryPingInputModel>() {
    /**
     * selectName returns 0, 1 or 2 in this order, so reordering these strings changes which branch
     * in fromJson handles each key.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("@timestamp", "info", "data")

    private val longAdapter: JsonAdapter<Long> = moshi.adapter<Long>(Long::class.javaPrimitiveType!!, an.i, "timestamp")

    private val telemetryPingInfoAdapter: JsonAdapter<TelemetryPingInfo> = moshi.adapter<TelemetryPingInfo>(TelemetryPingInfo::class.java, an.i, "info")

    /**
     * Because this adapter is nullable, a JSON null for "data" yields a null map instead of an
     * error.
     */
    private val nullableMapOfStringNullableAnyAdapter: JsonAdapter<Map<String, Any?>?> = moshi.adapter<Map<String, Any?>?>(Types.newParameterizedType(MutableMap::class.java, String::class.java, Any::class.java), an.i, "data")

    override fun fromJson(reader: JsonReader): TelemetryPingInputModel {
        var timestamp: Long? = null
        var info: TelemetryPingInfo? = null
        var data: Map<String, Any?>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // An explicit JSON null for "@timestamp" fails at once with both the property
                    // and JSON names, and is not treated as an absent key.
                    timestamp = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("timestamp", "@timestamp", reader)

                }
                1 -> {
                    info = telemetryPingInfoAdapter.fromJson(reader) ?: throw Util.unexpectedNull("info", "info", reader)

                }
                2 -> {
                    data = nullableMapOfStringNullableAnyAdapter.fromJson(reader)
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // timestamp and info are required, and a missing key fails with missingProperty, while
        // data stays null when absent. If a key repeats, the last value read wins.
        return TelemetryPingInputModel(
            timestamp = timestamp ?: throw Util.missingProperty("timestamp", "@timestamp", reader),
            info = info ?: throw Util.missingProperty("info", "info", reader),
            data = data
        )
    }

    override fun toJson(writer: JsonWriter, value_: TelemetryPingInputModel?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("@timestamp")
        longAdapter.toJson(writer, value_.timestamp)
        writer.name("info")
        telemetryPingInfoAdapter.toJson(writer, value_.info)
        writer.name("data")
        nullableMapOfStringNullableAnyAdapter.toJson(writer, value_.data)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(TelemetryPingInputModel)"
}
