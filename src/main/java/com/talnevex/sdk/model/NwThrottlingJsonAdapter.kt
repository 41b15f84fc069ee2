/*
 * Reads and writes NwThrottling as a JSON object through Moshi. fromJson tracks the three fields
 * in a bitmask. When all three were read it calls the constructor directly; otherwise it passes
 * the mask to the class's synthetic defaults constructor, found by reflection and cached, so
 * absent fields get their declared defaults rather than the zeros held in the locals. toJson
 * writes all three fields.
 */
package com.talnevex.sdk.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class NwThrottlingJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<NwThrottling>() {

  private val options: JsonReader.Options =
    JsonReader.Options.of("maxConnections", "maxParallelConnections", "resetInterval")

  private val intAdapter: JsonAdapter<Int> =
    moshi.adapter(Int::class.javaPrimitiveType, emptySet(), "maxConnections")

  @Volatile
  private var constructorRef: Constructor<NwThrottling>? = null

  override fun toString(): String = buildString(34) {
    append("GeneratedJsonAdapter(").append("NwThrottling").append(')')
  }

  override fun fromJson(reader: JsonReader): NwThrottling {
    var maxConnections: Int = 0
    var maxParallelConnections: Int = 0
    var resetInterval: Int = 0
    // Bits 0, 1 and 2 stand for maxConnections, maxParallelConnections and resetInterval; a set
    // bit means that field has not been read.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          maxConnections = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("maxConnections",
              "maxConnections", reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          maxParallelConnections = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
              "maxParallelConnections", "maxParallelConnections", reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          // A JSON null for any field throws; only an absent key falls back to its default.
          resetInterval = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("resetInterval",
              "resetInterval", reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Clearing bits 0 to 2 of -1 gives 0xfffffff8, so this branch runs only when every field was
    // present.
    if (mask0 == 0xfffffff8.toInt()) {
      return NwThrottling(maxConnections, maxParallelConnections, resetInterval)
    } else {
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<NwThrottling> = this.constructorRef ?:
          NwThrottling::class.java.getDeclaredConstructor(
              Int::class.javaPrimitiveType,
              Int::class.javaPrimitiveType,
              Int::class.javaPrimitiveType,
              Int::class.javaPrimitiveType,
              Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // Example: JSON with only maxConnections 10 leaves the mask at 0xfffffffe and
      // maxParallelConnections at 0, but the constructor replaces it with 50 and resetInterval
      // with 60.
      return localConstructor.newInstance(
          maxConnections,
          maxParallelConnections,
          resetInterval,
          mask0,
          null
      )
    }
  }

  /**
   * A null value throws; nullable values need a nullSafe wrapper around this adapter.
   */
  override fun toJson(writer: JsonWriter, value_: NwThrottling?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("maxConnections")
    intAdapter.toJson(writer, value_.maxConnections)
    writer.name("maxParallelConnections")
    intAdapter.toJson(writer, value_.maxParallelConnections)
    writer.name("resetInterval")
    intAdapter.toJson(writer, value_.resetInterval)
    writer.endObject()
  }
}
