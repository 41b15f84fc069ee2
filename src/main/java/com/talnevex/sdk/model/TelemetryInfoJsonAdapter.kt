/*
 * Converts TelemetryInfo to and from a JSON object with Moshi. Reading matches each key against a
 * fixed option table, keeps the latest string for each field and skips unknown keys. It then
 * builds the object and fails on any null or absent field. Writing emits all seven keys in a fixed
 * order through one shared string adapter.
 */
package com.talnevex.sdk.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import unnamed.an

internal class TelemetryInfoJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<TelemetryInfo>() {
  /**
   * The index order here must match the when branches in fromJson: 0 is type and 6 is sessionId.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("type", "name", "anonId",
      "productId", "version", "variant", "sessionId")

  /**
   * One adapter serves every field; "type" is only the field name passed to Moshi for error
   * reporting.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, an.i,
      "type")

  override fun toString(): String = "GeneratedJsonAdapter(TelemetryInfo)"

  override fun fromJson(reader: JsonReader): TelemetryInfo {
    var type: String? = null
    var name: String? = null
    var anonId: String? = null
    var productId: String? = null
    var version: String? = null
    var variant: String? = null
    var sessionId: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // selectName returns the option index of the next key, or -1 if the key is not listed; a
      // repeated key overwrites the earlier value.
      when (reader.selectName(options)) {
        // An explicit JSON null fails at once instead of leaving the field unset.
        0 -> type = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("type", "type",
            reader)

        1 -> name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "name",
            reader)

        2 -> anonId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("anonId",
            "anonId", reader)

        3 -> productId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("productId",
            "productId", reader)

        4 -> version = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("version",
            "version", reader)

        5 -> variant = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("variant",
            "variant", reader)

        6 -> sessionId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("sessionId",
            "sessionId", reader)

        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Any field still null here was absent from the object; for example, {"type":"a"} fails on
    // name, the first missing field checked.
    return TelemetryInfo(
        type = type ?: throw Util.missingProperty("type", "type", reader),
        name = name ?: throw Util.missingProperty("name", "name", reader),
        anonId = anonId ?: throw Util.missingProperty("anonId", "anonId", reader),
        productId = productId ?: throw Util.missingProperty("productId", "productId", reader),
        version = version ?: throw Util.missingProperty("version", "version", reader),
        variant = variant ?: throw Util.missingProperty("variant", "variant", reader),
        sessionId = sessionId ?: throw Util.missingProperty("sessionId", "sessionId", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: TelemetryInfo?): Unit {
    // Null is rejected here; wrapping this adapter with nullSafe() writes JSON null instead.
    val originalArg: TelemetryInfo = value_ ?: throw NullPointerException("value_ was " +
        "null! Wrap " +
        "in .nullSafe() to write nullable values.")
    writer.beginObject()
    writer.name("type")
    stringAdapter.toJson(writer, originalArg.type)
    writer.name("name")
    stringAdapter.toJson(writer, originalArg.name)
    writer.name("anonId")
    stringAdapter.toJson(writer, originalArg.anonId)
    writer.name("productId")
    stringAdapter.toJson(writer, originalArg.productId)
    writer.name("version")
    stringAdapter.toJson(writer, originalArg.version)
    writer.name("variant")
    stringAdapter.toJson(writer, originalArg.variant)
    writer.name("sessionId")
    stringAdapter.toJson(writer, originalArg.sessionId)
    writer.endObject()
  }
}
