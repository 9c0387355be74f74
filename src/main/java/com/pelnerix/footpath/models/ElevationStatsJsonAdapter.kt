/*
 * Converts ElevationStats to and from a JSON object with five double properties. Reading walks the
 * object once and matches each name against a fixed options table. It then builds the result on a
 * fresh ElevationStats, so absent properties keep that instance's defaults. Writing emits all five
 * properties in a fixed order. Both directions share one double adapter, fetched from the Moshi
 * instance when the adapter is constructed.
 */
package com.pelnerix.footpath.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class ElevationStatsJsonAdapter(moshi: Moshi) : JsonAdapter<ElevationStats>() {
    /**
     * selectName returns a name's index in this list, so this order must match the when branches
     * in fromJson; for example "descent" yields 2.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "ascent", "ascentDistance", "descent", "descentDistance", "distance"
    )

    private val doubleAdapter = moshi.adapter<Double>(
        Double::class.javaPrimitiveType!!,
        emptySet(),
        "ascent"
    )

    override fun fromJson(reader: JsonReader): ElevationStats {
        var ascent: Double? = null
        var ascentDistance: Double? = null
        var descent: Double? = null
        var descentDistance: Double? = null
        var distance: Double? = null

        reader.beginObject()
        while (reader.hasNext()) {
            // Unknown names give -1 and are skipped together with their values. A repeated known
            // name overwrites the value read earlier.
            when (reader.selectName(options)) {
                0 -> ascent = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("ascent", "ascent", reader)
                1 -> ascentDistance = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("ascentDistance", "ascentDistance", reader)
                2 -> descent = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("descent", "descent", reader)
                3 -> descentDistance = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("descentDistance", "descentDistance", reader)
                4 -> distance = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("distance", "distance", reader)

                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }

        reader.endObject()
        // Missing properties keep the defaults of a fresh instance
        val result = ElevationStats()
        // For input {"ascent":120.5} only ascent becomes 120.5, and the other four fields stay as
        // the no-argument constructor set them.
        result.ascent = ascent ?: result.ascent
        result.ascentDistance = ascentDistance ?: result.ascentDistance
        result.descent = descent ?: result.descent
        result.descentDistance = descentDistance ?: result.descentDistance
        result.distance = distance ?: result.distance

        return result
    }

    override fun toJson(writer: JsonWriter, stats: ElevationStats?) {
        // Only non-null instances are written; a nullable value needs the nullSafe wrapper of this
        // adapter.
        if (stats == null) throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")

        writer.beginObject()
        writer.name("ascent")
        doubleAdapter.toJson(writer, stats.ascent)
        writer.name("ascentDistance")
        doubleAdapter.toJson(writer, stats.ascentDistance)
        writer.name("descent")
        doubleAdapter.toJson(writer, stats.descent)
        writer.name("descentDistance")
        doubleAdapter.toJson(writer, stats.descentDistance)
        writer.name("distance")
        doubleAdapter.toJson(writer, stats.distance)
        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(ElevationStats)"
    }
}
