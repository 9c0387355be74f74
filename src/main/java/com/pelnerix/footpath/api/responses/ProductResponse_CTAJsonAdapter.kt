/*
 * Maps a call-to-action object, with a required title and an optional subtitle, to
 * ProductResponse.CTA and back. fromJson reads both keys in any order, then assigns them to a new
 * CTA. A missing title is rejected through the lateinit property, while subtitle keeps its null
 * default when it is absent.
 */
package com.pelnerix.footpath.api.responses

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class ProductResponse_CTAJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<ProductResponse.CTA>() {
    /**
     * The names are sorted, so subtitle is index 0 and title is index 1, matching the branches
     * below.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("subtitle", "title")
    private val subtitleAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "subtitle")
    private val titleAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "title")

    override fun fromJson(reader: JsonReader): ProductResponse.CTA {
        reader.beginObject()
        var subtitleValue: String? = null
        // Set only when the key appears: {"title":"Go","subtitle":null} and {"title":"Go"} both
        // end with subtitle null, but by different branches of the assignment below.
        var subtitleSet = false
        var titleValue: String? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    subtitleValue = subtitleAdapter.fromJson(reader)
                    subtitleSet = true
                }
                1 -> {
                    titleValue = titleAdapter.fromJson(reader)
                    // A null title is rejected immediately with unexpectedNull, which names the
                    // JSON path.
                    if (titleValue == null) {
                        throw Util.unexpectedNull("title", "title", reader)
                    }
                }
                else -> {}
            }
        }
        reader.endObject()
        val result = ProductResponse.CTA()
        result.subtitle = if (subtitleSet) subtitleValue else result.subtitle
        // An absent title falls back to the lateinit property, which throws if it was never set
        result.title = titleValue ?: result.title
        return result
    }

    /**
     * Writes subtitle before title. Because title is lateinit, a CTA whose title was never set
     * throws after subtitle has already been written.
     */
    override fun toJson(writer: JsonWriter, value: ProductResponse.CTA?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("subtitle")
        subtitleAdapter.toJson(writer, value.subtitle)
        writer.name("title")
        titleAdapter.toJson(writer, value.title)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(ProductResponse.CTA)"
}
