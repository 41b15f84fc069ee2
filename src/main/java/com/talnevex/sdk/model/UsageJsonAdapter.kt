/*
 * Reads and writes Usage as a JSON object with the single key "minFetchInterval", delegating the
 * number to Moshi's Int adapter. When the key is missing, fromJson returns Usage(), so the
 * constructor default applies instead of the local placeholder.
 */
package com.talnevex.sdk.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

import unnamed.an

@Suppress("DEPRECATION")
internal class UsageJsonAdapter(moshi: Moshi) : JsonAdapter<Usage>() {
    private val options: JsonReader.Options = JsonReader.Options.of("minFetchInterval")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter<Int>(Int::class.javaPrimitiveType!!, an.i, "minFetchInterval")

    override fun fromJson(reader: JsonReader): Usage {
        // This 0 is only a placeholder. It is never used unless the key was read, because anySet
        // decides which constructor runs.
        var minFetchInterval = 0
        var anySet = false
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // A JSON null here throws rather than falling back to the default.
                    minFetchInterval = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("minFetchInterval", "minFetchInterval", reader)

                    anySet = true
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // For example, {} gives minFetchInterval 900 from the constructor default, while
        // {"minFetchInterval":0} gives 0.
        return if (anySet) {
            Usage (
                minFetchInterval = minFetchInterval
            )
        }
        else {
            Usage()
        }
    }

    override fun toJson(writer: JsonWriter, value_: Usage?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("minFetchInterval")
        intAdapter.toJson(writer, value_.minFetchInterval)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(Usage)"
}
