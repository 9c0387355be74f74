/*
 * Converts a Sign to and from a JSON object with three string fields: number, name and toward.
 * fromJson walks the object's keys, matches each one against a prebuilt options table, and decodes
 * every value through one shared String adapter. toJson writes the three keys in a fixed order.
 * Unknown keys are skipped, and a missing key leaves its field null.
 */
package com.pelnerix.footpath.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

/**
 * [JsonAdapter] for [Sign].
 */
class SignJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<Sign>() {
    /**
     * The position of each name here sets its branch number in fromJson: "number" is 0, "name" is
     * 1 and "toward" is 2.
     */
    private val options: JsonReader.Options =
        JsonReader.Options
            .of("number", "name", "toward")

    /**
     * A single adapter, typed as nullable, serves all three fields, so any of them may hold null
     * when read or written.
     */
    private val stringAdapter: JsonAdapter<String?> =
        moshi.adapter(
            String::class.java,
            emptySet(),
            "number",
        )

    override fun toString(): String = "GeneratedJsonAdapter(Sign)"

    override fun fromJson(reader: JsonReader): Sign {
        var number: String? = null

        var name: String? = null

        var toward: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns -1 for any key not in options.
            when (reader.selectName(options)) {
                0 ->
                    number = stringAdapter.fromJson(reader)

                1 ->
                    name = stringAdapter.fromJson(reader)

                2 ->
                    toward = stringAdapter.fromJson(reader)

                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // skipValue discards the whole value, even a nested object or array, so the
                    // loop resumes at the next key.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // An empty object {} produces a Sign whose three fields are all null.
        return Sign(
            number = number,
            name = name,
            toward = toward,
        )
    }

    override fun toJson(
        writer: JsonWriter,
        value_: Sign?,
    ) {
        if (value_ == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("number")
        stringAdapter.toJson(writer, value_.number)
        writer.name("name")
        stringAdapter.toJson(writer, value_.name)
        writer.name("toward")
        stringAdapter.toJson(writer, value_.toward)
        writer.endObject()
    }
}
