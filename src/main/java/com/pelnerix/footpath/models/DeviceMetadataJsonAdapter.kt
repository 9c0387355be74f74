/*
 * Converts DeviceMetadata to and from a JSON object with seven string keys, each of which may be
 * absent or null. fromJson records every value it sees and tracks which keys appeared in a bit
 * mask. It then calls the data class's default-argument constructor through reflection, so any
 * absent property receives its declared default. The reflected constructor is looked up once and
 * cached. toJson writes all seven keys, null values included, in declaration order.
 */
package com.pelnerix.footpath.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonReader.Options
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class DeviceMetadataJsonAdapter(moshi: Moshi) : JsonAdapter<DeviceMetadata>() {
    private val options: Options = Options.of("device",
        "appId",
        "appVersion",
        "platform",
        "platformVersion",
        "timezone",
        "locale")
    /**
     * A single String adapter serves all seven properties; it accepts and returns null.
     */
    private val stringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        emptySet(), "device")

    // Cached synthetic constructor that fills in defaults for absent properties.
    @Volatile
    private var constructorRef: Constructor<DeviceMetadata>? = null

    override fun fromJson(reader: JsonReader): DeviceMetadata {
        var device: String? = null
        var appId: String? = null
        var appVersion: String? = null
        var platform: String? = null
        var platformVersion: String? = null
        var timezone: String? = null
        var locale: String? = null
        // Bit set for each property still absent, cleared once it is read.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    device = stringAdapter.fromJson(reader)
                    // Bit i matches option index i. Reading "device" clears bit 0, reading
                    // "locale" clears bit 6, and a key that never appears leaves its bit set.
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    appId = stringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    appVersion = stringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                3 -> {
                    platform = stringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
                4 -> {
                    platformVersion = stringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffef.toInt()
                }
                5 -> {
                    timezone = stringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffdf.toInt()
                }
                6 -> {
                    locale = stringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffbf.toInt()
                }
            }
        }
        reader.endObject()
        // Kotlin's default-argument constructor takes the seven parameters, then the Int mask,
        // then a marker argument. Concurrent first calls may each look it up, and whichever write
        // happens last is the one kept.
        val localConstructor: Constructor<DeviceMetadata> = this.constructorRef
            ?: DeviceMetadata::class.java.getDeclaredConstructor(String::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
        // Any parameter whose mask bit is still set takes its default. Example: with only "device"
        // and "locale" present, bits 1 to 5 stay set, so appId through timezone fall back to null.
        // The trailing null fills the marker slot.
        return localConstructor.newInstance(
            device,
            appId,
            appVersion,
            platform,
            platformVersion,
            timezone,
            locale,
            mask0,
            null
        )
    }

    /**
     * Keys are written even when their value is null, so a later read sees an explicit null rather
     * than an absent key. Here both lead to the same result, because every default is null.
     */
    override fun toJson(writer: JsonWriter, value: DeviceMetadata?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("device")
        stringAdapter.toJson(writer, value.device)
        writer.name("appId")
        stringAdapter.toJson(writer, value.appId)
        writer.name("appVersion")
        stringAdapter.toJson(writer, value.appVersion)
        writer.name("platform")
        stringAdapter.toJson(writer, value.platform)
        writer.name("platformVersion")
        stringAdapter.toJson(writer, value.platformVersion)
        writer.name("timezone")
        stringAdapter.toJson(writer, value.timezone)
        writer.name("locale")
        stringAdapter.toJson(writer, value.locale)
        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(DeviceMetadata)"
    }
}
