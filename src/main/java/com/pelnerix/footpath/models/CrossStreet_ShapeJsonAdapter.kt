/*
 * Converts the immutable CrossStreet.Shape to and from a JSON object holding shapeIndex, heading
 * and turnAngle. fromJson reads keys in any order, skips unknown keys, and requires all three: a
 * missing key throws missingProperty and a JSON null throws unexpectedNull. toJson writes the
 * three keys in the fixed order shapeIndex, heading, turnAngle.
 */
package com.pelnerix.footpath.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonReader.Options
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class CrossStreet_ShapeJsonAdapter(moshi: Moshi) : JsonAdapter<CrossStreet.Shape>() {
    /**
     * Indexes 0 to 2 returned by selectName correspond to the when branches in fromJson.
     */
    private val options: Options = Options.of("shapeIndex", "heading", "turnAngle")
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java,
        emptySet(), "shapeIndex")
    /**
     * The same Float adapter reads and writes both heading and turnAngle.
     */
    private val floatAdapter: JsonAdapter<Float> = moshi.adapter(Float::class.java,
        emptySet(), "heading")

    /**
     * Values are held as nullable locals, so null here means the key has not appeared yet.
     */
    override fun fromJson(reader: JsonReader): CrossStreet.Shape {
        var shapeIndex: Int? = null
        var heading: Float? = null
        var turnAngle: Float? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // Example: {"heading":90.0,"extra":1,"shapeIndex":3} stores heading and shapeIndex,
            // and skips extra.
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> shapeIndex =
                    intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("shapeIndex",
                        "shapeIndex",
                        reader)
                1 -> heading =
                    floatAdapter.fromJson(reader) ?: throw Util.unexpectedNull("heading",
                        "heading",
                        reader)
                2 -> turnAngle =
                    floatAdapter.fromJson(reader) ?: throw Util.unexpectedNull("turnAngle",
                        "turnAngle",
                        reader)
            }
        }
        reader.endObject()
        // Completing the example above, turnAngle is still null, so construction stops with
        // missingProperty for turnAngle.
        return CrossStreet.Shape(shapeIndex ?: throw Util.missingProperty("shapeIndex",
            "shapeIndex",
            reader),
            heading ?: throw Util.missingProperty("heading", "heading", reader),
            turnAngle ?: throw Util.missingProperty("turnAngle", "turnAngle", reader))
    }

    /**
     * A null value throws here; nullable positions need nullSafe.
     */
    override fun toJson(writer: JsonWriter, value: CrossStreet.Shape?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("shapeIndex")
        intAdapter.toJson(writer, value.shapeIndex)
        writer.name("heading")
        floatAdapter.toJson(writer, value.heading)
        writer.name("turnAngle")
        floatAdapter.toJson(writer, value.turnAngle)
        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(CrossStreet.Shape)"
    }
}
