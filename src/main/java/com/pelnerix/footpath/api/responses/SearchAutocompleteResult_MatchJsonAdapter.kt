/*
 * Maps the "length" and "offset" keys of a JSON object to the start and end fields of
 * SearchAutocompleteResult.Match. Reading turns the length into an end position, and writing turns
 * it back into a length. One Int adapter serves both keys.
 */
package com.pelnerix.footpath.api.responses

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

@Suppress("ClassName")
class SearchAutocompleteResult_MatchJsonAdapter(
    moshi: Moshi
) : JsonAdapter<SearchAutocompleteResult.Match>() {
    private val options: JsonReader.Options = JsonReader.Options.of(
        "length", "offset")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(
        Int::class.java, emptySet(), "length")

    override fun toString(): String =
        "GeneratedJsonAdapter(SearchAutocompleteResult.Match)"

    override fun fromJson(reader: JsonReader): SearchAutocompleteResult.Match {
        var valueEnd: Int? = null
        // valueEnd holds the raw length read from JSON, not an end position; it becomes one only
        // in the construction step below.
        var valueStart: Int? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // The JSON key "offset" is the start, and "length" runs from it to the end. toJson
                // writes the same keys back, so a round trip keeps both values.
                0 -> valueEnd = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("length", "length", reader)
                1 -> valueStart = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("offset", "offset", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return SearchAutocompleteResult.Match().also {
            // start is assigned before end because end is computed from it.start. With "offset" 3
            // and "length" 4 this gives start 3 and end 7. If "offset" is absent, the length is
            // added to the default start instead.
            it.start = valueStart ?: it.start
            it.end = valueEnd?.let { length -> it.start + length } ?: it.end
        }
    }

    override fun toJson(writer: JsonWriter, value: SearchAutocompleteResult.Match?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("length")
        // For start 3 and end 7 this writes length 4.
        intAdapter.toJson(writer, value.end - value.start)
        writer.name("offset")
        intAdapter.toJson(writer, value.start)
        writer.endObject()
    }
}
