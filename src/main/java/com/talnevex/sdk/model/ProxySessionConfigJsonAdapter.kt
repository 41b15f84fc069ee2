/*
 * Converts ProxySessionConfig to and from a JSON object whose five integer keys all have defaults,
 * using one Int sub-adapter for every field. fromJson clears one mask bit per key read, from bit 0
 * for connectTimeout up to bit 4 for activityTimeout, and skips unknown keys; a present key
 * holding JSON null throws. If all five keys came in, the primary constructor is used. Otherwise
 * the reflected defaults constructor, cached in constructorRef, receives the mask and substitutes
 * the declared default for each bit that is still set. toJson always writes all five keys in
 * declaration order.
 */
package com.talnevex.sdk.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress("TooGenericExceptionThrown")
internal class ProxySessionConfigJsonAdapter(moshi: Moshi) :
    JsonAdapter<ProxySessionConfig>() {
  /**
   * Filled on first use of the defaults path and reused afterwards; concurrent first calls may
   * each perform the lookup.
   */
  @Volatile
  private var constructorRef: Constructor<ProxySessionConfig>? = null

  private val options: JsonReader.Options = JsonReader.Options.of("connectTimeout", "readTimeout", "writeTimeout",
      "monitorInterval", "activityTimeout")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
      "connectTimeout")

  public override fun fromJson(reader: JsonReader): ProxySessionConfig {
    // These zeros reach the defaults constructor only for keys whose bits remain set, so the
    // declared defaults replace them.
    var connectTimeout: Int? = 0
    var readTimeout: Int? = 0
    var writeTimeout: Int? = 0
    var monitorInterval: Int? = 0
    var activityTimeout: Int? = 0
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          connectTimeout = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("connectTimeout",
              "connectTimeout", reader)
          mask0 = mask0 and -2
        }
        1 -> {
          readTimeout = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("readTimeout",
              "readTimeout", reader)
          mask0 = mask0 and -3
        }
        2 -> {
          writeTimeout = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("writeTimeout",
              "writeTimeout", reader)
          mask0 = mask0 and -5
        }
        3 -> {
          monitorInterval = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("monitorInterval", "monitorInterval", reader)
          mask0 = mask0 and -9
        }
        4 -> {
          activityTimeout = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("activityTimeout", "activityTimeout", reader)
          mask0 = mask0 and -17
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xffffffe0 is -1 with the low five bits cleared, meaning every key was read.
    if (mask0 == 0xffffffe0.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return ProxySessionConfig(
          connectTimeout = connectTimeout!!,
          readTimeout = readTimeout!!,
          writeTimeout = writeTimeout!!,
          monitorInterval = monitorInterval!!,
          activityTimeout = activityTimeout!!
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      @Suppress("UNCHECKED_CAST") 
      val localConstructor: Constructor<ProxySessionConfig> =
          this.constructorRef ?:
          ProxySessionConfig::class.java.getDeclaredConstructor(Int::class.javaPrimitiveType,
          Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
          Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // Example: JSON holding only readTimeout gives mask0 = -1 and -3 = 0xfffffffd. Bits 0, 2, 3
      // and 4 stay set, so connectTimeout becomes 3, writeTimeout 60, monitorInterval 600 and
      // activityTimeout 60, while readTimeout keeps the parsed value. The trailing null fills the
      // marker parameter.
      return localConstructor.newInstance(
          connectTimeout,
          readTimeout,
          writeTimeout,
          monitorInterval,
          activityTimeout,
          mask0,
          null
      )
    }
  }

  public override fun toJson(writer: JsonWriter, value_: ProxySessionConfig?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("connectTimeout")
    intAdapter.toJson(writer, value_.connectTimeout)
    writer.name("readTimeout")
    intAdapter.toJson(writer, value_.readTimeout)
    writer.name("writeTimeout")
    intAdapter.toJson(writer, value_.writeTimeout)
    writer.name("monitorInterval")
    intAdapter.toJson(writer, value_.monitorInterval)
    writer.name("activityTimeout")
    intAdapter.toJson(writer, value_.activityTimeout)
    writer.endObject()
  }

  /**
   * Capacity 40 matches the length of GeneratedJsonAdapter(ProxySessionConfig).
   */
  public override fun toString(): String = buildString(40) {
      append("GeneratedJsonAdapter(").append("ProxySessionConfig").append(')')
  }
}
