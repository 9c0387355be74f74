/*
 * Converts TrackMotionInterval to and from a JSON object with the keys timestamp and duration,
 * handing each value to an adapter taken from the Moshi instance at construction. Reading builds
 * the object through the Kotlin default-argument constructor, which is found by reflection once
 * and then cached. An int mask passed to that constructor tells it whether duration came from the
 * JSON. Writing emits both keys in a fixed order.
 */
package com.pelnerix.footpath.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import java.util.Date

internal class TrackMotionIntervalJsonAdapter(moshi: Moshi) :
    JsonAdapter<TrackMotionInterval>() {
    /**
     * Index order here is what selectName returns: 0 means timestamp, 1 means duration, and -1
     * means any other name.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("timestamp", "duration")
    private val timestampAdapter: JsonAdapter<Date> = moshi.adapter<Date>(Date::class.java,
        emptySet(), "timestamp")
    private val durationAdapter: JsonAdapter<Double> = moshi.adapter<Double>(Double::class.java,
        emptySet(), "duration")
    /**
     * Volatile so a constructor cached by one thread is seen by the others; two threads racing may
     * each look it up, and both then store the same constructor.
     */
    @Volatile
    private var constructorRef: Constructor<TrackMotionInterval>? = null

    override fun fromJson(reader: JsonReader): TrackMotionInterval {
        var timestamp: Date? = null
        var duration: Double? = 0.0
        reader.beginObject()
        // All bits start set, and a set bit tells the default-argument constructor to use that
        // parameter's declared default instead of the value passed.
        var mask0 = -1
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> timestamp = timestampAdapter.fromJson(reader) ?: throw Util.unexpectedNull("timestamp",
                    "timestamp", reader)
                1 -> {
                    duration = durationAdapter.fromJson(reader) ?: throw Util.unexpectedNull("duration",
                    "duration", reader)
                    // Clears bit 1 so the parsed duration is used: -1 and 0xfffffffd gives -3,
                    // which leaves every bit set except bit 1.
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        val localConstructorRef = this.constructorRef
        // The constructor is looked up and cached before the arguments are evaluated, so a missing
        // timestamp throws missingProperty only after that lookup has run.
        val _result = if (localConstructorRef == null) {
            val constructorRef =
        TrackMotionInterval::class.java.getDeclaredConstructor(Date::class.java,
                Double::class.javaPrimitiveType, Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER)
            this.constructorRef = constructorRef
            constructorRef
        } else {
            localConstructorRef
        }.newInstance(timestamp ?: throw Util.missingProperty("timestamp", "timestamp", reader),
            duration, mask0, null)
        return _result
    }

    override fun toJson(writer: JsonWriter, value: TrackMotionInterval?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("timestamp")
        timestampAdapter.toJson(writer, value.timestamp)
        writer.name("duration")
        durationAdapter.toJson(writer, value.duration)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(TrackMotionInterval)"
}
