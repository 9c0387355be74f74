/*
 * Reads and writes TrackPoint as a JSON object with eight keys. Reading collects each key into a
 * local, then builds the point from the two required keys, timestamp and coordinate. It overwrites
 * the other six properties only where the JSON supplied them, so the class initializers stay in
 * force for absent keys. Course and speed accept JSON null, while the other four doubles reject
 * it.
 */
package com.pelnerix.footpath.models

import com.mapbox.geojson.Point
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.util.Date

internal class TrackPointJsonAdapter(moshi: Moshi) :
    JsonAdapter<TrackPoint>() {
    /**
     * The positions in this list are the indices matched in fromJson, so reordering the names
     * needs the same change in the when branches.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("timestamp", "coordinate", "course", "elevation",
            "horizontalAccuracy", "relativeAltitude", "speed", "verticalAccuracy")
    private val timestampAdapter: JsonAdapter<Date> = moshi.adapter<Date>(Date::class.java,
        emptySet(), "timestamp")
    private val coordinateAdapter: JsonAdapter<Point> = moshi.adapter<Point>(Point::class.java,
        emptySet(), "coordinate")
    /**
     * A nullable Double adapter, shared by course and speed because both accept JSON null.
     */
    private val courseAdapter: JsonAdapter<Double?> = moshi.adapter<Double?>(Double::class.javaObjectType,
        emptySet(), "course")
    /**
     * One non-null Double adapter serves elevation, horizontalAccuracy, relativeAltitude and
     * verticalAccuracy, even though its label names only elevation.
     */
    private val doubleAdapter: JsonAdapter<Double> = moshi.adapter<Double>(Double::class.java,
        emptySet(), "elevation")

    override fun fromJson(reader: JsonReader): TrackPoint {
        return reader.run {
            beginObject()
            var timestamp: Date? = null
            var coordinate: Point? = null
            var course: Double? = null
            // A separate flag is needed because null is a valid parsed course and so cannot also
            // mean the key was absent; isSpeedSet works the same way for speed.
            var isCourseSet = false
            var elevation: Double? = null
            var horizontalAccuracy: Double? = null
            var relativeAltitude: Double? = null
            var speed: Double? = null
            var isSpeedSet = false
            var verticalAccuracy: Double? = null
            while (hasNext()) {
                when (selectName(options)) {
                    0 -> timestamp = timestampAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "timestamp",
                        "timestamp", reader)
                    1 -> coordinate = coordinateAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "coordinate",
                        "coordinate", reader)
                    2 -> {
                        course = courseAdapter.fromJson(reader)
                        isCourseSet = true
                    }
                    // An explicit null here throws unexpectedNull, which is why a null in these
                    // four locals can only mean the key was absent.
                    3 -> elevation = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "elevation",
                        "elevation", reader)
                    4 -> horizontalAccuracy = doubleAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("horizontalAccuracy", "horizontalAccuracy",
                            reader)
                    5 -> relativeAltitude = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "relativeAltitude", "relativeAltitude", reader)
                    6 -> {
                        speed = courseAdapter.fromJson(reader)
                        isSpeedSet = true
                    }
                    7 -> verticalAccuracy = doubleAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("verticalAccuracy", "verticalAccuracy", reader)
                    -1 -> {
                        // Unknown keys are consumed whole, value included, so extra fields do not
                        // fail the read.
                        skipName()
                        skipValue()
                    }
                }
            }
            endObject()
            // A missing required key throws missingProperty here, after the whole object has been
            // consumed; an explicit null for either key already threw unexpectedNull.
            val result = TrackPoint(
                timestamp ?: throw Util.missingProperty("timestamp", "timestamp", reader),
                coordinate ?: throw Util.missingProperty("coordinate", "coordinate", reader))
            // The flag alone decides whether the default is replaced.
            result.course = if (isCourseSet) {
                course
            } else {
                result.course
            }
            // Falls back to the value the initializer set: with no elevation key it stays 0.0, and
            // with no horizontalAccuracy key that stays -1.0.
            result.elevation = elevation ?: result.elevation
            result.horizontalAccuracy = horizontalAccuracy ?: result.horizontalAccuracy
            result.relativeAltitude = relativeAltitude ?: result.relativeAltitude
            // Example: speed given as null in the JSON yields null, while an object with no speed
            // key leaves -1.0.
            result.speed = if (isSpeedSet) {
                speed
            } else {
                result.speed
            }
            result.verticalAccuracy = verticalAccuracy ?: result.verticalAccuracy
            result
        }
    }

    override fun toJson(writer: JsonWriter, value: TrackPoint?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("timestamp")
        timestampAdapter.toJson(writer, value.timestamp)
        writer.name("coordinate")
        coordinateAdapter.toJson(writer, value.coordinate)
        // A null course or speed is passed to the nullable adapter; Moshi's writer then drops both
        // the name and the null unless serializeNulls is on.
        writer.name("course")
        courseAdapter.toJson(writer, value.course)
        writer.name("elevation")
        doubleAdapter.toJson(writer, value.elevation)
        writer.name("horizontalAccuracy")
        doubleAdapter.toJson(writer, value.horizontalAccuracy)
        writer.name("relativeAltitude")
        doubleAdapter.toJson(writer, value.relativeAltitude)
        writer.name("speed")
        courseAdapter.toJson(writer, value.speed)
        writer.name("verticalAccuracy")
        doubleAdapter.toJson(writer, value.verticalAccuracy)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(TrackPoint)"
}
