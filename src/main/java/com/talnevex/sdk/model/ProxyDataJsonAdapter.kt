/*
 * Converts ProxyData to and from a JSON object with the keys endpoints, pingInterval, origin and
 * session. Each value goes through a sub-adapter taken from the Moshi instance at construction.
 * fromJson reads keys in any order, skips unknown ones, and records in a bit mask which defaulted
 * parameter was seen; only pingInterval has a default, so only bit 1 matters. When pingInterval
 * was present the primary constructor is called; otherwise Kotlin's defaults constructor is found
 * by reflection, cached, and given the mask so it fills in 30. toJson writes all four keys in a
 * fixed order.
 */
package com.talnevex.sdk.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress("TooGenericExceptionThrown")
internal class ProxyDataJsonAdapter(moshi: Moshi) : JsonAdapter<ProxyData>() {
  /**
   * Cached defaults constructor; two threads may both look it up, and either result ends up
   * stored.
   */
  @Volatile
  private var constructorRef: Constructor<ProxyData>? = null

  /**
   * selectName returns the index of a key in this list, which the when branches below match, or -1
   * for any other key.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("endpoints", "pingInterval", "origin",
      "session")

  private val mapOfStringStringAdapter: JsonAdapter<Map<String, String>> =
      moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java,
      String::class.java), emptySet(), "endpoints")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
      "pingInterval")

  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "origin")

  private val nullableProxySessionConfigAdapter:
      JsonAdapter<ProxySessionConfig?> =
      moshi.adapter(ProxySessionConfig::class.java, emptySet(), "session")

  public override fun fromJson(reader: JsonReader): ProxyData {
    var endpoints: Map<String, String>? = null
    // This placeholder 0 reaches a constructor only while bit 1 is still set, and then the default
    // replaces it.
    var pingInterval: Int? = 0
    var origin: String? = null
    var session: ProxySessionConfig? = null
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          endpoints = mapOfStringStringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("endpoints", "endpoints", reader)
        }
        1 -> {
          pingInterval = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("pingInterval", "pingInterval", reader)
          // -3 clears bit 1, marking pingInterval as supplied.
          mask0 = mask0 and -3
        }
        2 -> {
          origin = nullableStringAdapter.fromJson(reader)
        }
        3 -> {
          session = nullableProxySessionConfigAdapter.fromJson(reader)
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Example: JSON containing pingInterval leaves mask0 at -3, which equals 0xfffffffd, so this
    // branch runs; a missing endpoints still throws because it has no default.
    if (mask0 == 0xfffffffd.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return ProxyData(
          endpoints = endpoints ?: throw Util.missingProperty("endpoints", "endpoints", reader),
          pingInterval = pingInterval!!,
          origin = origin,
          session = session
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      @Suppress("UNCHECKED_CAST") 
      val localConstructor: Constructor<ProxyData> =
          this.constructorRef ?:
          ProxyData::class.java.getDeclaredConstructor(Map::class.java, Int::class.javaPrimitiveType,
          String::class.java, ProxySessionConfig::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      return localConstructor.newInstance(
          endpoints ?: throw Util.missingProperty("endpoints", "endpoints", reader),
          pingInterval,
          origin,
          session,
          mask0,
          null
      )
    }
  }

  public override fun toJson(writer: JsonWriter, value_: ProxyData?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("endpoints")
    mapOfStringStringAdapter.toJson(writer, value_.endpoints)
    writer.name("pingInterval")
    intAdapter.toJson(writer, value_.pingInterval)
    writer.name("origin")
    nullableStringAdapter.toJson(writer, value_.origin)
    writer.name("session")
    nullableProxySessionConfigAdapter.toJson(writer, value_.session)
    writer.endObject()
  }

  /**
   * Capacity 31 is the exact length of GeneratedJsonAdapter(ProxyData).
   */
  public override fun toString(): String = buildString(31) {
      append("GeneratedJsonAdapter(").append("ProxyData").append(')')
  }
}
