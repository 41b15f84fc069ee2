/*
 * Converts RemoteConfig to and from JSON with Moshi, delegating each property to a type-specific
 * adapter obtained once at construction. Reading collects values in locals, rejects explicit nulls
 * for non-null properties, and tracks in a bitmask which defaulted properties appeared. If all
 * four appeared it calls the primary constructor; otherwise it reflectively invokes Kotlin's
 * defaults constructor and caches it. Writing emits all eleven keys in declaration order.
 */
package com.talnevex.sdk.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class RemoteConfigJsonAdapter(
    moshi: Moshi
) : JsonAdapter<RemoteConfig>() {
    /**
     * selectName returns a position in this list, so its order must match the numbered branches in
     * fromJson; a key not in the list yields -1.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("description", "hashingKey",
        "partnerId", "productId", "distId", "logoUrl", "workers", "throttling", "telemetry",
        "usage", "featureFlags")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        emptySet(), "description")

    /**
     * Shared by the four required string properties, whose results the caller null-checks.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "hashingKey")

    private val nullableWorkersAdapter: JsonAdapter<Workers?> = moshi.adapter(Workers::class.java,
        emptySet(), "workers")

    private val throttlingAdapter: JsonAdapter<Throttling> = moshi.adapter(Throttling::class.java,
        emptySet(), "throttling")

    private val telemetryAdapter: JsonAdapter<Telemetry> = moshi.adapter(Telemetry::class.java,
        emptySet(), "telemetry")

    private val usageAdapter: JsonAdapter<Usage> = moshi.adapter(Usage::class.java, emptySet(),
        "usage")

    private val featureFlagsAdapter: JsonAdapter<FeatureFlags> =
        moshi.adapter(FeatureFlags::class.java, emptySet(), "featureFlags")

    /**
     * Defaults constructor, looked up on the first read that lacks a defaulted key; volatile so a
     * value stored by one thread is visible to others.
     */
    @Volatile
    private var constructorRef: Constructor<RemoteConfig>? = null

    override fun fromJson(reader: JsonReader): RemoteConfig {
        var description: String? = null
        var hashingKey: String? = null
        var partnerId: String? = null
        var productId: String? = null
        var distId: String? = null
        var logoUrl: String? = null
        var workers: Workers? = null
        var throttling: Throttling? = null
        var telemetry: Telemetry? = null
        var usage: Usage? = null
        var featureFlags: FeatureFlags? = null
        // All bits start set, and each defaulted property found clears its bit, numbered by
        // parameter position: throttling 7 (0x80), telemetry 8 (0x100), usage 9 (0x200),
        // featureFlags 10 (0x400). A bit left set tells the defaults constructor to use that
        // parameter's default.
        var mask = -1
        reader.beginObject()
        // A key repeated in the input is read again, and the later value overwrites the earlier
        // one.
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Keys outside the option list are skipped with their values, so extra payload
                    // fields are ignored.
                    reader.skipName()
                    reader.skipValue()
                }
                // Nullable properties accept an explicit JSON null and stay null when the key is
                // absent.
                0 -> description = nullableStringAdapter.fromJson(reader)
                1 -> {
                    hashingKey = stringAdapter.fromJson(reader)
                    // An explicit JSON null fails here with unexpectedNull, whereas a key that is
                    // absent altogether is reported after the loop by missingProperty.
                    if (hashingKey == null) {
                        throw Util.unexpectedNull("hashingKey", "hashingKey", reader)
                    }
                }
                2 -> {
                    partnerId = stringAdapter.fromJson(reader)
                    if (partnerId == null) {
                        throw Util.unexpectedNull("partnerId", "partnerId", reader)
                    }
                }
                3 -> {
                    productId = stringAdapter.fromJson(reader)
                    if (productId == null) {
                        throw Util.unexpectedNull("productId", "productId", reader)
                    }
                }
                4 -> {
                    distId = stringAdapter.fromJson(reader)
                    if (distId == null) {
                        throw Util.unexpectedNull("distId", "distId", reader)
                    }
                }
                5 -> logoUrl = nullableStringAdapter.fromJson(reader)
                6 -> workers = nullableWorkersAdapter.fromJson(reader)
                7 -> {
                    throttling = throttlingAdapter.fromJson(reader)
                    // A JSON null for a defaulted property is an error rather than a fallback;
                    // only omitting the key yields the default.
                    if (throttling == null) {
                        throw Util.unexpectedNull("throttling", "throttling", reader)
                    }
                    mask = mask and (0x00000080.inv())
                }
                8 -> {
                    telemetry = telemetryAdapter.fromJson(reader)
                    if (telemetry == null) {
                        throw Util.unexpectedNull("telemetry", "telemetry", reader)
                    }
                    mask = mask and (0x00000100.inv())
                }
                9 -> {
                    usage = usageAdapter.fromJson(reader)
                    if (usage == null) {
                        throw Util.unexpectedNull("usage", "usage", reader)
                    }
                    mask = mask and (0x00000200.inv())
                }
                10 -> {
                    featureFlags = featureFlagsAdapter.fromJson(reader)
                    if (featureFlags == null) {
                        throw Util.unexpectedNull("featureFlags", "featureFlags", reader)
                    }
                    mask = mask and (0x00000400.inv())
                }
            }
        }
        reader.endObject()
        // Every property with a default value was present, so the primary constructor can be used
        if (mask == 0x00000780.inv()) {
            // The non-null assertions below cannot fail on this path, because each bit is cleared
            // only after its value passed a non-null check.
            return RemoteConfig(
                description = description,
                hashingKey = hashingKey ?: throw Util.missingProperty("hashingKey", "hashingKey",
                    reader),
                partnerId = partnerId ?: throw Util.missingProperty("partnerId", "partnerId",
                    reader),
                productId = productId ?: throw Util.missingProperty("productId", "productId",
                    reader),
                distId = distId ?: throw Util.missingProperty("distId", "distId", reader),
                logoUrl = logoUrl,
                workers = workers,
                throttling = throttling!!,
                telemetry = telemetry!!,
                usage = usage!!,
                featureFlags = featureFlags!!
            )
        } else {
            // Example: input with throttling and usage but no telemetry or featureFlags leaves
            // bits 0x100 and 0x400 set, so mask differs from ~0x780 and this path builds
            // Telemetry() and FeatureFlags() by default.
            @Suppress("UNCHECKED_CAST")
            val localConstructor: Constructor<RemoteConfig> = this.constructorRef ?:
                RemoteConfig::class.java.getDeclaredConstructor(String::class.java,
                        String::class.java, String::class.java, String::class.java, String::class.java,
                        String::class.java, Workers::class.java, Throttling::class.java,
                        Telemetry::class.java, Usage::class.java, FeatureFlags::class.java,
                        Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                        this.constructorRef = it }
            // Defaulted locals that were never read are passed as null, and the constructor
            // replaces them with defaults because their mask bits are set; the final null fills
            // the marker slot.
            return localConstructor.newInstance(
                description,
                hashingKey ?: throw Util.missingProperty("hashingKey", "hashingKey", reader),
                partnerId ?: throw Util.missingProperty("partnerId", "partnerId", reader),
                productId ?: throw Util.missingProperty("productId", "productId", reader),
                distId ?: throw Util.missingProperty("distId", "distId", reader),
                logoUrl,
                workers,
                throttling,
                telemetry,
                usage,
                featureFlags,
                mask,
                null
            )
        }
    }

    override fun toJson(
        writer: JsonWriter,
        value: RemoteConfig?
    ) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable " +
                    "values.")
        }
        // Every defaulted property is non-null and always written, so reading this output back
        // takes the primary-constructor path.
        writer.beginObject()
        writer.name("description")
        nullableStringAdapter.toJson(writer, value.description)
        writer.name("hashingKey")
        stringAdapter.toJson(writer, value.hashingKey)
        writer.name("partnerId")
        stringAdapter.toJson(writer, value.partnerId)
        writer.name("productId")
        stringAdapter.toJson(writer, value.productId)
        writer.name("distId")
        stringAdapter.toJson(writer, value.distId)
        writer.name("logoUrl")
        nullableStringAdapter.toJson(writer, value.logoUrl)
        writer.name("workers")
        nullableWorkersAdapter.toJson(writer, value.workers)
        writer.name("throttling")
        throttlingAdapter.toJson(writer, value.throttling)
        writer.name("telemetry")
        telemetryAdapter.toJson(writer, value.telemetry)
        writer.name("usage")
        usageAdapter.toJson(writer, value.usage)
        writer.name("featureFlags")
        featureFlagsAdapter.toJson(writer, value.featureFlags)
        writer.endObject()
    }

    /**
     * Capacity 34 is the exact result length: 21 for the prefix, 12 for the type name and 1 for
     * the closing parenthesis.
     */
    override fun toString(): String = buildString(34) {
        append("GeneratedJsonAdapter(").append("RemoteConfig").append(')')
    }
}
