/*
 * Reads and writes Throttling as a JSON object whose only known key is "NW", delegating the nested
 * value to an NwThrottling adapter from Moshi. fromJson uses anySet to track whether "NW" was
 * seen. An object lacking it falls back to the Throttling() constructor and its default
 * NwThrottling().
 */
package com.talnevex.sdk.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

import unnamed.an

@Suppress("DEPRECATION")
internal class ThrottlingJsonAdapter(moshi: Moshi) : JsonAdapter<Throttling>() {
    private val options: JsonReader.Options = JsonReader.Options.of("NW")

    private val nwThrottlingAdapter: JsonAdapter<NwThrottling> = moshi.adapter<NwThrottling>(NwThrottling::class.java, an.i, "nw")

    override fun fromJson(reader: JsonReader): Throttling {
        var nw: NwThrottling? = null
        var anySet = false
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // An explicit JSON null for "NW" throws instead of falling back to the
                    // default.
                    nw = nwThrottlingAdapter.fromJson(reader) ?: throw Util.unexpectedNull("nw", "NW", reader)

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
        // anySet becomes true only after nw is assigned a non-null value, so nw!! cannot fail
        // here. For example, {} and {"x":1} both yield Throttling().
        return if (anySet) {
            Throttling (
                nw = nw!!
            )
        }
        else {
            Throttling()
        }
    }

    override fun toJson(writer: JsonWriter, value_: Throttling?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("NW")
        nwThrottlingAdapter.toJson(writer, value_.nw)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(Throttling)"
}
