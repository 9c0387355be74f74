/*
 * Reads and writes SearchDetailResponse for Moshi. The "result" object goes to the
 * SearchDetailResult adapter and "source" goes to an Int adapter. Unlike the mutable result types,
 * both values are passed through the constructor, so fromJson must have seen both keys before it
 * can build the object.
 */
package com.pelnerix.footpath.api.responses

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

@Suppress("ClassName")
class SearchDetailResponseJsonAdapter(moshi: Moshi) : JsonAdapter<SearchDetailResponse>() {
    private val options: JsonReader.Options = JsonReader.Options.of("result", "source")
    private val resultAdapter: JsonAdapter<SearchDetailResult> =
        moshi.adapter(SearchDetailResult::class.java, emptySet(), "result")
    private val sourceAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "source")

    override fun toString(): String {
        return "GeneratedJsonAdapter(SearchDetailResponse)"
    }

    override fun fromJson(reader: JsonReader): SearchDetailResponse {
        var valueResult: SearchDetailResult? = null
        var valueSource: Int? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 ->
                    valueResult = resultAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("result", "result", reader)
                1 ->
                    valueSource = sourceAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("source", "source", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Both skipName and skipValue run, so the reader moves past the unknown key
                    // and its whole value, nested objects included.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Missing keys are detected only here, after the whole object has been consumed, and they
        // throw missingProperty. An explicit null was already rejected with unexpectedNull while
        // reading, so the two cases give different errors.
        return SearchDetailResponse(
            valueResult ?: throw Util.missingProperty("result", "result", reader),
            valueSource ?: throw Util.missingProperty("source", "source", reader))
    }

    override fun toJson(writer: JsonWriter, value: SearchDetailResponse?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("result")
        resultAdapter.toJson(writer, value.result)
        writer.name("source")
        sourceAdapter.toJson(writer, value.source)
        writer.endObject()
    }
}
