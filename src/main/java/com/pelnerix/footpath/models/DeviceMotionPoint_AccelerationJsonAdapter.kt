/*
 * Converts an Acceleration to and from a JSON object keyed x, y and z, and all three are required
 * numbers. fromJson accepts the keys in any order, ignores unknown ones and constructs the value
 * only after the closing brace. toJson always emits x, y and z in that order, in the shape
 * fromJson expects.
 */
package com.pelnerix.footpath.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class DeviceMotionPoint_AccelerationJsonAdapter(
    moshi: Moshi
) : JsonAdapter<DeviceMotionPoint.Acceleration>() {
    private val options: JsonReader.Options = JsonReader.Options.of("x", "y", "z")

    /**
     * A single Double adapter serves x, y and z alike.
     */
    private val doubleAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.java,
        emptySet(), "x")

    override fun fromJson(reader: JsonReader): DeviceMotionPoint.Acceleration {
        reader.beginObject()
        var x: Double? = null
        var y: Double? = null
        var z: Double? = null

        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A null axis is an error, not zero: {"x":null} throws instead of giving 0.0.
                0 -> x = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("x",
                    "x", reader)
                1 -> y = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("y",
                    "y", reader)
                2 -> z = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("z",
                    "z", reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }

        reader.endObject()
        // For {"x":1.0,"z":-9.8} the loop leaves y null, so construction throws a missing-property
        // error that names y.
        return DeviceMotionPoint.Acceleration(
            x ?: throw Util.missingProperty("x",
                "x", reader),
            y ?: throw Util.missingProperty("y",
                "y", reader),
            z ?: throw Util.missingProperty("z",
                "z", reader)
        )
    }

    override fun toJson(writer: JsonWriter,
                        value: DeviceMotionPoint.Acceleration?) {
        value ?: throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("x")
        doubleAdapter.toJson(writer, value.x)
        writer.name("y")
        doubleAdapter.toJson(writer, value.y)
        writer.name("z")
        doubleAdapter.toJson(writer, value.z)
        writer.endObject()
    }

    override fun toString()
            = "GeneratedJsonAdapter(DeviceMotionPoint.Acceleration)"
}
