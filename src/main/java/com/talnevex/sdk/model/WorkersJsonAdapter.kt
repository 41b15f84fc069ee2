/*
 * Reads and writes Workers as a JSON object with a single "proxy" key, whose value goes through a
 * nullable ProxyConfig adapter from Moshi. Unknown keys are skipped. Because proxy is nullable and
 * has no default, fromJson needs no presence tracking.
 */
package com.talnevex.sdk.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

import unnamed.an

@Suppress("DEPRECATION")
internal class WorkersJsonAdapter(moshi: Moshi) : JsonAdapter<Workers>() {
    override fun toString(): String = "GeneratedJsonAdapter(Workers)"

    private val options: JsonReader.Options = JsonReader.Options.of("proxy")

    private val nullableProxyConfigAdapter: JsonAdapter<ProxyConfig?> = moshi.adapter<ProxyConfig?>(ProxyConfig::class.java, an.i, "proxy")

    override fun fromJson(reader: JsonReader): Workers {
        var proxy: ProxyConfig? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A missing key and an explicit JSON null both leave proxy null. If "proxy"
                // repeats, the last value wins.
                0 -> proxy = nullableProxyConfigAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return Workers(
            proxy = proxy
        )
    }

    /**
     * Throws when the Workers value itself is null, so writing a nullable value requires wrapping
     * the adapter with nullSafe().
     */
    override fun toJson(writer: JsonWriter, value_: Workers?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("proxy")
        nullableProxyConfigAdapter.toJson(writer, value_.proxy)
        writer.endObject()
    }
}
