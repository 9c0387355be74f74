/*
 * Converts `TrackStats` to and from a JSON object with Moshi, field by field. On read it collects
 * each recognised key into a local variable, skips unknown keys, and then builds a default
 * `TrackStats()` whose properties are overwritten only by values that actually appeared. Scalar
 * numbers go through a shared `Double` adapter, and the five nested `Percentile` groups go through
 * Moshi's `Percentile` adapter. On write it emits all fifteen keys in one fixed order.
 */
package com.pelnerix.footpath.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class TrackStatsJsonAdapter(moshi: Moshi) : JsonAdapter<TrackStats>() {
    /**
     * `selectName` returns a key's position in this list, and the `when` branches 0–14 in
     * `fromJson` depend on this exact order. Inserting or reordering a name means renumbering
     * every branch after it.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("ascent", "ascentDistance",
        "ascentDuration", "cadence", "calories", "descent", "descentDistance", "descentDuration",
        "distance", "duration", "elevation", "heartrate", "movingDuration", "slope", "speed")

    /**
     * This one instance serves all nine non-nullable scalar fields, even though it is requested
     * under the "ascent" name.
     */
    private val doubleAdapter: JsonAdapter<Double> =
        moshi.adapter(Double::class.java, emptySet(), "ascent")

    private val percentileAdapter: JsonAdapter<TrackStats.Percentile> =
        moshi.adapter(TrackStats.Percentile::class.java, emptySet(), "cadence")

    /**
     * `javaObjectType` asks for the boxed `Double`, so this adapter can read and write JSON null
     * for `calories`.
     */
    private val nullableDoubleAdapter: JsonAdapter<Double?> =
        moshi.adapter(Double::class.javaObjectType, emptySet(), "calories")

    override fun fromJson(reader: JsonReader): TrackStats {
        reader.beginObject()

        // A null local here means the key was not seen, so the matching `TrackStats` default is
        // kept after the loop.
        var ascent: Double? = null
        var ascentDistance: Double? = null
        var ascentDuration: Double? = null
        var descent: Double? = null
        var descentDistance: Double? = null
        var descentDuration: Double? = null
        var distance: Double? = null
        var duration: Double? = null
        var movingDuration: Double? = null

        var cadence: TrackStats.Percentile? = null
        var elevation: TrackStats.Percentile? = null
        var heartrate: TrackStats.Percentile? = null
        var slope: TrackStats.Percentile? = null
        var speed: TrackStats.Percentile? = null

        // `calories` may legitimately be null, so null cannot also mean "absent". This flag
        // records whether the key appeared at all.
        var caloriesSet = false
        var calories: Double? = null

        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // An explicit JSON null for a non-nullable field throws via `unexpectedNull`,
                    // naming the field and the reader path. If a key repeats, the later value
                    // wins.
                    ascent = doubleAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("ascent", "ascent", reader)
                }
                1 -> {
                    ascentDistance = doubleAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("ascentDistance", "ascentDistance", reader)
                }
                2 -> {
                    ascentDuration = doubleAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("ascentDuration", "ascentDuration", reader)
                }
                3 -> {
                    cadence = percentileAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("cadence", "cadence", reader)
                }
                4 -> {
                    // No null check here: `"calories": null` is stored as null and still counts as
                    // set.
                    calories = nullableDoubleAdapter.fromJson(reader)
                    caloriesSet = true
                }
                5 -> {
                    descent = doubleAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("descent", "descent", reader)
                }
                6 -> {
                    descentDistance = doubleAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("descentDistance", "descentDistance", reader)
                }
                7 -> {
                    descentDuration = doubleAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("descentDuration", "descentDuration", reader)
                }
                8 -> {
                    distance = doubleAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("distance", "distance", reader)
                }
                9 -> {
                    duration = doubleAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("duration", "duration", reader)
                }
                10 -> {
                    elevation = percentileAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("elevation", "elevation", reader)
                }
                11 -> {
                    heartrate = percentileAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("heartrate", "heartrate", reader)
                }
                12 -> {
                    movingDuration = doubleAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("movingDuration", "movingDuration", reader)
                }
                13 -> {
                    slope = percentileAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("slope", "slope", reader)
                }
                14 -> {
                    speed = percentileAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("speed", "speed", reader)
                }
            }
        }

        reader.endObject()
        // Defaults come from the no-arg constructor, and only the keys that were read replace
        // them.
        val stats = TrackStats()
        stats.ascent = ascent ?: stats.ascent
        stats.ascentDistance = ascentDistance ?: stats.ascentDistance
        stats.ascentDuration = ascentDuration ?: stats.ascentDuration
        stats.cadence = cadence ?: stats.cadence
        // `{"calories": null}` gives null calories, while `{}` leaves whatever `TrackStats()`
        // assigns.
        stats.calories = if (caloriesSet) calories else stats.calories
        stats.descent = descent ?: stats.descent
        stats.descentDistance = descentDistance ?: stats.descentDistance
        stats.descentDuration = descentDuration ?: stats.descentDuration
        stats.distance = distance ?: stats.distance
        stats.duration = duration ?: stats.duration
        stats.elevation = elevation ?: stats.elevation
        stats.heartrate = heartrate ?: stats.heartrate
        stats.movingDuration = movingDuration ?: stats.movingDuration
        stats.slope = slope ?: stats.slope
        stats.speed = speed ?: stats.speed
        return stats
    }

    override fun toJson(writer: JsonWriter, value: TrackStats?) {
        // A null top-level value is rejected outright; callers needing null support wrap this
        // adapter with `nullSafe()`.
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Every key is written, even ones that held defaults on read, in the same order as
        // `options`.
        writer.beginObject()
        writer.name("ascent")
        doubleAdapter.toJson(writer, value.ascent)
        writer.name("ascentDistance")
        doubleAdapter.toJson(writer, value.ascentDistance)
        writer.name("ascentDuration")
        doubleAdapter.toJson(writer, value.ascentDuration)
        writer.name("cadence")
        percentileAdapter.toJson(writer, value.cadence)
        writer.name("calories")
        nullableDoubleAdapter.toJson(writer, value.calories)
        writer.name("descent")
        doubleAdapter.toJson(writer, value.descent)
        writer.name("descentDistance")
        doubleAdapter.toJson(writer, value.descentDistance)
        writer.name("descentDuration")
        doubleAdapter.toJson(writer, value.descentDuration)
        writer.name("distance")
        doubleAdapter.toJson(writer, value.distance)
        writer.name("duration")
        doubleAdapter.toJson(writer, value.duration)
        writer.name("elevation")
        percentileAdapter.toJson(writer, value.elevation)
        writer.name("heartrate")
        percentileAdapter.toJson(writer, value.heartrate)
        writer.name("movingDuration")
        doubleAdapter.toJson(writer, value.movingDuration)
        writer.name("slope")
        percentileAdapter.toJson(writer, value.slope)
        writer.name("speed")
        percentileAdapter.toJson(writer, value.speed)
        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(TrackStats)"
    }
}
