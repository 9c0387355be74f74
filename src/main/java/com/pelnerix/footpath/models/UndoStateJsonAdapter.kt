/*
 * Reads and writes UndoState as a JSON object with a coordinates list of Points and a snapped
 * boolean. Each field goes through a child adapter taken from the supplied Moshi, so Point
 * encoding depends on whatever adapter that Moshi resolves for Point. Reading accepts fields in
 * any order and unknown keys, but rejects nulls and missing fields.
 */
package com.pelnerix.footpath.models

import com.mapbox.geojson.Point
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import kotlin.collections.List

class UndoStateJsonAdapter(moshi: Moshi) : JsonAdapter<UndoState>() {
    /**
     * The order here sets what selectName returns: 0 for coordinates, 1 for snapped.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("coordinates", "snapped")
    private val coordinatesAdapter: JsonAdapter<List<Point>> =
        moshi.adapter<List<Point>>(Types.newParameterizedType(List::class.java, Point::class.java), emptySet(), "coordinates")
    private val snappedAdapter: JsonAdapter<Boolean> =
        moshi.adapter<Boolean>(Boolean::class.javaPrimitiveType, emptySet(), "snapped")

    override fun fromJson(reader: JsonReader): UndoState {
        var coordinates: List<Point>? = null
        var snapped: Boolean? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> coordinates = coordinatesAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("coordinates", "coordinates", reader)
                1 -> snapped = snappedAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("snapped", "snapped", reader)
                -1 -> {
                    // An unrecognized key and its whole value are consumed, so the loop stays
                    // positioned on the next name.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Both fields must have appeared by now; if a key is repeated, its last value wins.
        return UndoState(
            coordinates
                ?: throw Util.missingProperty("coordinates", "coordinates", reader),
            snapped
                ?: throw Util.missingProperty("snapped", "snapped", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: UndoState?) {
        // A null value must go through a nullSafe wrapper instead.
        requireNotNull(value) { "value was null! Wrap in .nullSafe() to write nullable values." }
        writer.beginObject()
        writer.name("coordinates")
        coordinatesAdapter.toJson(writer, value.coordinates)
        writer.name("snapped")
        snappedAdapter.toJson(writer, value.snapped)
        writer.endObject()
    }

    override fun toString(): String = buildString(39) {
        append("GeneratedJsonAdapter(").append("UndoState").append(')')
    }
}
