package com.talnevex.sdk.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import unnamed.an

internal class TelemetryPingInfoJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<TelemetryPingInfo>() {
  /**
   * Index order here must match the when branches in fromJson, 0 for "anonId" through 4 for
   * "sessionId".
   */
  private val options: JsonReader.Options = JsonReader.Options.of("anonId", "productId",
      "version", "variant", "sessionId")

  /**
   * One String adapter serves all five fields.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, an.i,
      "anonId")

  override fun toString(): String = "GeneratedJsonAdapter(TelemetryPingInfo)"

  override fun fromJson(reader: JsonReader): TelemetryPingInfo {
    var anonId: String? = null
    var productId: String? = null
    var version: String? = null
    var variant: String? = null
    var sessionId: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // An explicit JSON null fails at once. An absent field fails only after the whole object
        // is read.
        0 -> anonId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("anonId",
            "anonId", reader)

        1 -> productId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("productId",
            "productId", reader)

        2 -> version = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("version",
            "version", reader)

        3 -> variant = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("variant",
            "variant", reader)

        4 -> sessionId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("sessionId",
            "sessionId", reader)

        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return TelemetryPingInfo(
        anonId = anonId ?: throw Util.missingProperty("anonId", "anonId", reader),
        productId = productId ?: throw Util.missingProperty("productId", "productId", reader),
        version = version ?: throw Util.missingProperty("version", "version", reader),
        variant = variant ?: throw Util.missingProperty("variant", "variant", reader),
        sessionId = sessionId ?: throw Util.missingProperty("sessionId", "sessionId", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: TelemetryPingInfo?): Unit {
    // A null value is rejected rather than written as JSON null.
    val originalArg: TelemetryPingInfo = value_ ?: throw NullPointerException("value_ was " +
        "null! Wrap " +
        "in .nullSafe() to write nullable values.")
    writer.beginObject()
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
