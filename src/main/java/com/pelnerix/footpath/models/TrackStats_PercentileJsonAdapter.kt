/*
 * Reads and writes `TrackStats.Percentile` as a JSON object with the keys max, min, q1, q2 and q3,
 * each a nullable `Double`. `fromJson` tracks a set-flag per key so that an explicit null
 * overrides the constructor default, while a missing key keeps it. `toJson` writes all five keys
 * in the order listed in `options`.
 */
package com.pelnerix.footpath.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class TrackStats_PercentileJsonAdapter(moshi: Moshi) : JsonAdapter<TrackStats.Percentile>() {
    /**
     * The indices 0–4 in the `when` below follow this order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("max", "min", "q1", "q2", "q3")
    /**
     * One boxed-`Double` adapter is shared by all five keys, so nulls pass through in both
     * directions.
     */
    private val doubleAdapter: JsonAdapter<Double?> =
        moshi.adapter(Double::class.javaObjectType, emptySet(), "max")

    override fun fromJson(reader: JsonReader): TrackStats.Percentile {
        reader.beginObject()

        // Each flag separates "key absent" from "key present with null", since every field accepts
        // null.
        var maxSet = false
        var minSet = false
        var q1Set = false
        var q2Set = false
        var q3Set = false

        var max: Double? = null
        var min: Double? = null
        var q1: Double? = null
        var q2: Double? = null
        var q3: Double? = null

        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // A repeated key overwrites the earlier value.
                    max = doubleAdapter.fromJson(reader)
                    maxSet = true
                }
                1 -> {
                    min = doubleAdapter.fromJson(reader)
                    minSet = true
                }
                2 -> {
                    q1 = doubleAdapter.fromJson(reader)
                    q1Set = true
                }
                3 -> {
                    q2 = doubleAdapter.fromJson(reader)
                    q2Set = true
                }
                4 -> {
                    q3 = doubleAdapter.fromJson(reader)
                    q3Set = true
                }
            }
        }

        reader.endObject()
        val percentile = TrackStats.Percentile()
        // Example: `{"max": null}` sets max to null and leaves min, q1, q2 and q3 at the
        // `Percentile()` defaults.
        percentile.max = if (maxSet) max else percentile.max
        percentile.min = if (minSet) min else percentile.min
        percentile.q1 = if (q1Set) q1 else percentile.q1
        percentile.q2 = if (q2Set) q2 else percentile.q2
        percentile.q3 = if (q3Set) q3 else percentile.q3
        return percentile
    }

    override fun toJson(writer: JsonWriter, value: TrackStats.Percentile?) {
        // Null cannot be written directly; use `nullSafe()` for nullable positions.
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("max")
        doubleAdapter.toJson(writer, value.max)
        writer.name("min")
        doubleAdapter.toJson(writer, value.min)
        writer.name("q1")
        doubleAdapter.toJson(writer, value.q1)
        writer.name("q2")
        doubleAdapter.toJson(writer, value.q2)
        writer.name("q3")
        doubleAdapter.toJson(writer, value.q3)
        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(TrackStats.Percentile)"
    }
}
