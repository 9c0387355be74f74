/*
 * Reads and writes TrackMetadata as a JSON object with the keys timestamp, type and value, all
 * three required. fromJson collects each value into a local and skips unknown keys. Only after the
 * object closes does it build the data class, so a missing key or a JSON null fails with a
 * JsonDataException naming both the property and its JSON key.
 */
package com.pelnerix.footpath.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.util.Date

class TrackMetadataJsonAdapter(moshi: Moshi) : JsonAdapter<TrackMetadata>() {
    /**
     * The position of each name here must match the 0, 1 and 2 branches in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("timestamp", "type", "value")
    private val dateAdapter: JsonAdapter<Date> = moshi.adapter(Date::class.java, kotlin.collections.emptySet(), "timestamp")
    private val typeAdapter: JsonAdapter<ContextEventType> = moshi.adapter(ContextEventType::class.java, kotlin.collections.emptySet(), "type")
    private val valueAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, kotlin.collections.emptySet(), "value")

    override fun fromJson(reader: JsonReader): TrackMetadata? {
        var timestamp: Date? = null
        var type: ContextEventType? = null
        var value: Int? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    timestamp = dateAdapter.fromJson(reader)
                    // A JSON null is rejected as soon as it is read, before any remaining keys are
                    // examined.
                    if (timestamp == null) {
                        throw Util.unexpectedNull("timestamp", "timestamp", reader)
                    }
                }

                1 -> {
                    type = typeAdapter.fromJson(reader)
                    if (type == null) {
                        throw Util.unexpectedNull("type", "type", reader)
                    }
                }

                2 -> {
                    value = valueAdapter.fromJson(reader)
                    if (value == null) {
                        // The property is named value_ in the error, while the JSON key stays
                        // value.
                        throw Util.unexpectedNull("value_", "value", reader)
                    }
                }

                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // An absent key leaves its local null and fails here, so the constructor never receives a
        // null for any of its three non-null properties.
        return TrackMetadata(
            timestamp = timestamp ?: throw Util.missingProperty("timestamp", "timestamp", reader),
            type = type ?: throw Util.missingProperty("type", "type", reader),
            value = value ?: throw Util.missingProperty("value_", "value", reader),
        )
    }

    /**
     * Writes all three keys in the order of the options list; a null TrackMetadata throws unless
     * the adapter is wrapped with nullSafe().
     */
    override fun toJson(writer: JsonWriter, value: TrackMetadata?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("timestamp")
        dateAdapter.toJson(writer, value.timestamp)
        writer.name("type")
        typeAdapter.toJson(writer, value.type)
        writer.name("value")
        valueAdapter.toJson(writer, value.value)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(TrackMetadata)"
}
