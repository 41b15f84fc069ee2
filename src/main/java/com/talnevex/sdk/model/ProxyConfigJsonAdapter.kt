/*
 * Reads and writes ProxyConfig as a JSON object through Moshi, passing the data field to the
 * ProxyData adapter and the name to the String adapter. Both fields have no defaults, so fromJson
 * collects them into nullable locals and fails if either is still null at the end. Unknown keys
 * are ignored.
 */
package com.talnevex.sdk.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class ProxyConfigJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<ProxyConfig>() {

  private val options: JsonReader.Options = JsonReader.Options.of("data", "name")

  private val proxyDataAdapter: JsonAdapter<ProxyData> = moshi.adapter(ProxyData::class.java,
      emptySet(), "data")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "name")

  override fun toString(): String = buildString(33) {
    append("GeneratedJsonAdapter(").append("ProxyConfig").append(')')
  }

  override fun fromJson(reader: JsonReader): ProxyConfig {
    var data_: ProxyData? = null
    var name: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // An explicit null for data or name throws unexpectedNull, which is distinct from the
        // missingProperty error for an absent key.
        0 -> data_ = proxyDataAdapter.fromJson(reader) ?: throw Util.unexpectedNull("data_", "data",
            reader)
        1 -> name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "name",
            reader)
        -1 -> {
          // Skipping both the name and the value of an unknown key keeps the reader aligned for
          // the next key.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // A key that never appeared leaves its local null, so construction throws missingProperty
    // naming that key.
    return ProxyConfig(
        data_ ?: throw Util.missingProperty("data_", "data", reader),
        name ?: throw Util.missingProperty("name", "name", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: ProxyConfig?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("data")
    proxyDataAdapter.toJson(writer, value_.data)
    writer.name("name")
    stringAdapter.toJson(writer, value_.name)
    writer.endObject()
  }
}
