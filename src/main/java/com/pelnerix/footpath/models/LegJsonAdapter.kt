/*
 * Converts between a JSON object and a Leg with Moshi. fromJson reads the "coordinates",
 * "maneuvers" and "shape" keys through delegate adapters built once in the constructor, holds them
 * in locals, and then copies them onto a fresh Leg. toJson writes the same three keys back from
 * points, maneuvers and shape. A key that is present with a JSON null fails the read, while an
 * absent key leaves the value Leg() starts with.
 */
package com.pelnerix.footpath.models

import com.mapbox.geojson.Point
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util.unexpectedNull
import java.util.Objects
import kotlin.collections.List

class LegJsonAdapter(moshi: Moshi) : JsonAdapter<Leg>() {
    /**
     * The order here fixes the indexes selectName returns (0 for coordinates, 1 for maneuvers, 2
     * for shape), so it must match the when branches in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("coordinates", "maneuvers", "shape")

    private val coordinatesAdapter: JsonAdapter<List<Point>> =
        moshi.adapter<List<Point>>(
            Types.newParameterizedType(List::class.java, Point::class.java),
            emptySet(),
            "coordinates",
        )

    private val maneuversAdapter: JsonAdapter<List<Maneuver>> =
        moshi.adapter<List<Maneuver>>(
            Types.newParameterizedType(List::class.java, Maneuver::class.java),
            emptySet(),
            "maneuvers",
        )

    private val shapeAdapter: JsonAdapter<String> =
        moshi.adapter<String>(String::class.java, emptySet(), "shape")

    override fun fromJson(reader: JsonReader): Leg {
        var coordinates: List<Point>? = null
        var maneuvers: List<Maneuver>? = null
        var shape: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // If a key repeats, each occurrence overwrites the one before, so the final one
                // wins.
                0 -> coordinates =
                    coordinatesAdapter
                        .fromJson(reader) ?: throw unexpectedNull(
                        "coordinates",
                        "coordinates",
                        reader,
                    )
                1 -> maneuvers =
                    maneuversAdapter
                        .fromJson(reader) ?: throw unexpectedNull(
                        "maneuvers",
                        "maneuvers",
                        reader
                    )
                2 -> shape = shapeAdapter.fromJson(reader) ?: throw unexpectedNull(
                    "shape",
                    "shape",
                    reader,
                )
                -1 -> {
                    // selectName returns -1 without consuming the unknown name, so the name must
                    // be skipped before its value.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Properties missing from the JSON keep the values Leg() starts with.
        val leg = Leg()
        leg.shape = shape ?: leg.shape
        // The JSON key coordinates lands in points, and toJson maps points back to coordinates, so
        // both sides change together.
        leg.points = coordinates ?: leg.points
        leg.maneuvers = maneuvers ?: leg.maneuvers
        return leg
    }

    override fun toJson(writer: JsonWriter, value: Leg?) {
        val newValue =
            Objects.requireNonNull(value, "value was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("coordinates")
        coordinatesAdapter.toJson(writer, newValue!!.points)
        writer.name("maneuvers")
        maneuversAdapter.toJson(writer, newValue.maneuvers)
        writer.name("shape")
        shapeAdapter.toJson(writer, newValue.shape)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(Leg)"
}
