/*
 * Reads and writes FeatureFlags as a JSON object through Moshi. fromJson records in a bitmask
 * which fields were present. When both were present it calls the constructor directly; otherwise
 * it calls the class's synthetic defaults constructor by reflection, so absent fields keep their
 * declared defaults. That constructor is looked up on first need and cached in constructorRef.
 * toJson writes both fields.
 */
package com.talnevex.sdk.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class FeatureFlagsJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<FeatureFlags>() {

  private val options: JsonReader.Options =
      JsonReader.Options.of("fullReset", "detailedTelemetry")

  private val booleanAdapter: JsonAdapter<Boolean> =
      moshi.adapter(Boolean::class.javaPrimitiveType, emptySet(), "fullReset")

  @Volatile
  private var constructorRef: Constructor<FeatureFlags>? = null

  override fun toString(): String = buildString(34) {
    append("GeneratedJsonAdapter(").append("FeatureFlags").append(')')
  }

  override fun fromJson(reader: JsonReader): FeatureFlags {
    var fullReset: Boolean? = false
    var detailedTelemetry: Boolean? = false
    // Each set bit marks a field not yet read: bit 0 for fullReset, bit 1 for detailedTelemetry.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // An explicit JSON null throws instead of falling back to the default.
          fullReset = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
              "fullReset",
              "fullReset", reader
          )
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          detailedTelemetry = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
              "detailedTelemetry",
              "detailedTelemetry", reader
          )
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        -1 -> {
          // Unknown keys are skipped, name and value, so the reader stays positioned on the next
          // key.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Starting from -1, clearing bits 0 and 1 gives 0xfffffffc, so equality means both fields were
    // read.
    if (mask0 == 0xfffffffc.toInt()) {
      return FeatureFlags(fullReset!!, detailedTelemetry!!)
    } else {
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<FeatureFlags> = this.constructorRef ?:
          FeatureFlags::class.java.getDeclaredConstructor(
              Boolean::class.javaPrimitiveType,
              Boolean::class.javaPrimitiveType,
              Int::class.javaPrimitiveType,
              Util.DEFAULT_CONSTRUCTOR_MARKER
          ).also { this.constructorRef = it }
      // The mask tells the defaults constructor which arguments to replace; if only fullReset was
      // read, bit 1 stays set and detailedTelemetry takes its default false.
      return localConstructor.newInstance(
          fullReset,
          detailedTelemetry,
          mask0,
          null
      )
    }
  }


  override fun toJson(writer: JsonWriter, value_: FeatureFlags?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("fullReset")
    booleanAdapter.toJson(writer, value_.fullReset)
    writer.name("detailedTelemetry")
    booleanAdapter.toJson(writer, value_.detailedTelemetry)
    writer.endObject()
  }
}
