package com.talnevex.sdk.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class TelemetryJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<Telemetry>() {

  /**
   * Index 0 and 1 match mask bits 0 and 1.
   */
  private val options: JsonReader.Options =
    JsonReader.Options.of("minReconnectInterval", "maxReconnectInterval")

  private val longAdapter: JsonAdapter<Long> =
    moshi.adapter(Long::class.javaPrimitiveType, emptySet(), "minReconnectInterval")

  @Volatile
  private var constructorRef: Constructor<Telemetry>? = null

  /**
   * Capacity 31 = 21 + "Telemetry" (9) + 1.
   */
  override fun toString(): String = buildString(31) {
    append("GeneratedJsonAdapter(").append("Telemetry").append(')')
  }

  override fun fromJson(reader: JsonReader): Telemetry {
    // Placeholder zeros are ignored for any field whose mask bit stays set.
    var minReconnectInterval: Long = 0
    var maxReconnectInterval: Long = 0
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // A JSON null throws. Only an absent key takes the default.
          minReconnectInterval = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
              "minReconnectInterval", "minReconnectInterval", reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          maxReconnectInterval = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
              "maxReconnectInterval", "maxReconnectInterval", reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Both bits clear (0xfffffffc) means no defaults are needed.
    if (mask0 == 0xfffffffc.toInt()) {
      return Telemetry(minReconnectInterval, maxReconnectInterval)
    } else {
      // The synthetic constructor applies the Kotlin default (60 or 300) for each set bit.
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<Telemetry> = this.constructorRef ?:
          Telemetry::class.java.getDeclaredConstructor(
              Long::class.javaPrimitiveType,
              Long::class.javaPrimitiveType,
              Int::class.javaPrimitiveType,
              Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      return localConstructor.newInstance(
          minReconnectInterval,
          maxReconnectInterval,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: Telemetry?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("minReconnectInterval")
    longAdapter.toJson(writer, value_.minReconnectInterval)
    writer.name("maxReconnectInterval")
    longAdapter.toJson(writer, value_.maxReconnectInterval)
    writer.endObject()
  }
}
