/*
 * Reads and writes SearchAutocompleteResponse, a class with settable properties and no constructor
 * arguments, as a JSON object with results and source. fromJson collects values in any key order
 * into nullable locals. It then creates an empty instance and assigns only what the JSON supplied.
 * toJson writes both properties back in fixed order.
 */
package com.pelnerix.footpath.api.responses

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class SearchAutocompleteResponseJsonAdapter(
    moshi: Moshi
) : JsonAdapter<SearchAutocompleteResponse>() {
    private val options: JsonReader.Options = JsonReader.Options.of("results", "source")
    private val resultsAdapter: JsonAdapter<List<SearchAutocompleteResult>> =
            moshi.adapter<List<SearchAutocompleteResult>>(Types.newParameterizedType(List::class.java,
            SearchAutocompleteResult::class.java), emptySet(), "results")
    /**
     * source is a non-null Int, so the adapter's result is checked for null before it can be
     * stored.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
        "source")

    override fun fromJson(reader: JsonReader): SearchAutocompleteResponse {
        var result0: List<SearchAutocompleteResult>? = null
        var result1: Int? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    result0 = resultsAdapter.fromJson(reader) ?: throw Util.unexpectedNull("results",
                            "results", reader)
                }
                1 -> {
                    result1 = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("source",
                            "source", reader)
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Absent properties fall back to the instance's defaults.
        val result = SearchAutocompleteResponse()
        result.results = result0 ?: result.results
        // Example: {"results":[]} leaves result1 null, so source keeps its initializer value -1.
        // {"source":null} never reaches this point because it throws unexpectedNull in the loop.
        result.source = result1 ?: result.source
        return result
    }

    override fun toJson(writer: JsonWriter, value: SearchAutocompleteResponse?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("results")
        // results is lateinit, so reading it here requires that it was assigned beforehand.
        resultsAdapter.toJson(writer, value.results)
        writer.name("source")
        intAdapter.toJson(writer, value.source)
        writer.endObject()
    }

    override fun toString(): String = buildString(51) {
            append("GeneratedJsonAdapter(").append("SearchAutocompleteResponse").append(')') }
}
