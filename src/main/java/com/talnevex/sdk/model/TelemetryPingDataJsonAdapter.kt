package com.talnevex.sdk.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

import unnamed.an

@Suppress("DEPRECATION")
internal class TelemetryPingDataJsonAdapter(moshi: Moshi) : JsonAdapter<TelemetryPingData>() {
    private val options: JsonReader.Options = JsonReader.Options.of("interval")

    private val longAdapter: JsonAdapter<Long> = moshi.adapter<Long>(Long::class.javaPrimitiveType!!, an.i, "interval")

    override fun fromJson(reader: JsonReader): TelemetryPingData {
        var interval: Long? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // interval has no default: an explicit null fails here, an absent key below.
                    interval = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("interval", "interval", reader)
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return TelemetryPingData(
            interval = interval ?: throw Util.missingProperty("interval", "interval", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: TelemetryPingData?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("interval")
        longAdapter.toJson(writer, value_.interval)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(TelemetryPingData)"
}
