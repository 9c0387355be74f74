/*
 * Converts a Quaternion to and from a JSON object with keys w, x, y and z, and each one is
 * required and non-null. Reading gathers the four components in whatever order they arrive, skips
 * unrecognised keys and builds the quaternion once the object ends. Writing emits w first, then x,
 * y and z. Values pass through as read, so nothing here checks that the quaternion has unit
 * length.
 */
package com.pelnerix.footpath.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class DeviceMotionPoint_QuaternionJsonAdapter(
    moshi: Moshi
) : JsonAdapter<DeviceMotionPoint.Quaternion>() {
    /**
     * selectName returns the position in this list, 0 for w through 3 for z, and the when branches
     * below rely on this.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("w", "x", "y", "z")

    private val doubleAdapter: JsonAdapter<Double>
            = moshi.adapter(Double::class.java, emptySet(), "w")

    override fun fromJson(reader: JsonReader): DeviceMotionPoint.Quaternion {
        reader.beginObject()
        var w: Double? = null
        var x: Double? = null
        var y: Double? = null
        var z: Double? = null

        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A literal null for any component throws at once, before later keys are read.
                0 -> w = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("w",
                    "w", reader)
                1 -> x = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("x",
                    "x", reader)
                2 -> y = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("y",
                    "y", reader)
                3 -> z = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("z",
                    "z", reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }

        reader.endObject()
        // {"w":1,"x":0,"y":0} throws a missing-property error for z, because no defaults are
        // filled in.
        return DeviceMotionPoint.Quaternion(
            w ?: throw Util.missingProperty("w",
                "w", reader),
            x ?: throw Util.missingProperty("x",
                "x", reader),
            y ?: throw Util.missingProperty("y",
                "y", reader),
            z ?: throw Util.missingProperty("z",
                "z", reader)
        )
    }

    override fun toJson(writer: JsonWriter,
                        value: DeviceMotionPoint.Quaternion?) {
        value ?: throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("w")
        doubleAdapter.toJson(writer, value.w)
        writer.name("x")
        doubleAdapter.toJson(writer, value.x)
        writer.name("y")
        doubleAdapter.toJson(writer, value.y)
        writer.name("z")
        doubleAdapter.toJson(writer, value.z)
        writer.endObject()
    }

    override fun toString()
            = "GeneratedJsonAdapter(DeviceMotionPoint.Quaternion)"
}
