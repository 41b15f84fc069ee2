package com.talnevex.sdk.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

import unnamed.an

@Suppress("DEPRECATION")
internal class TelemetryInputModelJsonAdapter(moshi: Moshi) : JsonAdapter<TelemetryInputModel>() {
    private val options: JsonReader.Options = JsonReader.Options.of("@timestamp", "info", "data")

    private val longAdapter: JsonAdapter<Long> = moshi.adapter<Long>(Long::class.javaPrimitiveType!!, an.i, "timestamp")

    private val telemetryInfoAdapter: JsonAdapter<TelemetryInfo> = moshi.adapter<TelemetryInfo>(TelemetryInfo::class.java, an.i, "info")

    private val nullableMapOfStringAnyAdapter: JsonAdapter<Map<String, Any>?> = moshi.adapter<Map<String, Any>?>(Types.newParameterizedType(MutableMap::class.java, String::class.java, Any::class.java), an.i, "data")

    override fun fromJson(reader: JsonReader): TelemetryInputModel {
        var timestamp: Long? = null
        var info: TelemetryInfo? = null
        var data: Map<String, Any>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // An explicit JSON null for a required field fails here. A key that is absent
                    // fails later, as a missing property.
                    timestamp = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("timestamp", "@timestamp", reader)
                }
                1 -> {
                    info = telemetryInfoAdapter.fromJson(reader) ?: throw Util.unexpectedNull("info", "info", reader)
                }
                2 -> {
                    // data may be explicit null or absent; both leave it null.
                    data = nullableMapOfStringAnyAdapter.fromJson(reader)
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return TelemetryInputModel(
            timestamp = timestamp ?: throw Util.missingProperty("timestamp", "@timestamp", reader),
            info = info ?: throw Util.missingProperty("info", "info", reader),
            data = data
        )
    }

    override fun toJson(writer: JsonWriter, value_: TelemetryInputModel?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("@timestamp")
        longAdapter.toJson(writer, value_.timestamp)
        writer.name("info")
        telemetryInfoAdapter.toJson(writer, value_.info)
        writer.name("data")
        nullableMapOfStringAnyAdapter.toJson(writer, value_.data)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(TelemetryInputModel)"
}
