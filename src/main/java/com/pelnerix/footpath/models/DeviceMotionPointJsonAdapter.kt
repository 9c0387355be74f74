/*
 * Reads and writes a DeviceMotionPoint as a JSON object with timestamp, acceleration and
 * quaternion keys. Each value goes to an adapter fetched from the Moshi instance at construction,
 * so the nested objects pass through the Acceleration and Quaternion adapters. fromJson collects
 * the fields in any order into nullable locals and builds the point only after the object closes.
 * toJson writes the three keys in a fixed order.
 */
package com.pelnerix.footpath.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.util.Date

class DeviceMotionPointJsonAdapter(
    moshi: Moshi
) : JsonAdapter<DeviceMotionPoint>() {
    /**
     * The position in this list is what selectName returns, so the when branches 0, 1 and 2 depend
     * on this order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("timestamp",
        "acceleration", "quaternion")

    private val dateAdapter: JsonAdapter<Date> = moshi.adapter(Date::class.java,
        emptySet(), "timestamp")

    private val accelerationAdapter: JsonAdapter<DeviceMotionPoint.Acceleration> =
        moshi.adapter(DeviceMotionPoint.Acceleration::class.java, emptySet(),
            "acceleration")

    private val quaternionAdapter: JsonAdapter<DeviceMotionPoint.Quaternion> =
        moshi.adapter(DeviceMotionPoint.Quaternion::class.java, emptySet(),
            "quaternion")

    override fun fromJson(reader: JsonReader): DeviceMotionPoint {
        reader.beginObject()
        var timestamp: Date? = null
        var acceleration: DeviceMotionPoint.Acceleration? = null
        var quaternion: DeviceMotionPoint.Quaternion? = null

        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit JSON null is rejected at once. A repeated key just overwrites the
                // earlier value.
                0 -> timestamp = dateAdapter.fromJson(reader) ?: throw Util.unexpectedNull("timestamp",
                    "timestamp", reader)
                1 -> acceleration = accelerationAdapter.fromJson(reader) ?: throw Util.unexpectedNull("acceleration",
                    "acceleration", reader)
                2 -> quaternion = quaternionAdapter.fromJson(reader) ?: throw Util.unexpectedNull("quaternion",
                    "quaternion", reader)
                -1 -> {
                    // On -1 selectName has not consumed the name, so both the name and its value
                    // are skipped; an extra "speed": 3 is dropped.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }

        reader.endObject()
        // Absent keys are detected only after endObject. An object without quaternion therefore
        // fails with a missing-property error instead of yielding a partial point.
        return DeviceMotionPoint(
            timestamp ?: throw Util.missingProperty("timestamp",
                "timestamp", reader),
            acceleration ?: throw Util.missingProperty("acceleration",
                "acceleration", reader),
            quaternion ?: throw Util.missingProperty("quaternion",
                "quaternion", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: DeviceMotionPoint?) {
        value ?: throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("timestamp")
        dateAdapter.toJson(writer, value.timestamp)
        writer.name("acceleration")
        accelerationAdapter.toJson(writer, value.acceleration)
        writer.name("quaternion")
        quaternionAdapter.toJson(writer, value.quaternion)
        writer.endObject()
    }

    override fun toString() = "GeneratedJsonAdapter(DeviceMotionPoint)"
}
