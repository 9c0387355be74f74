/*
 * Converts a Feature to and from a JSON object with the keys id, iconUrl, subtitle and title.
 * fromJson reads the keys in any order into locals, then copies them onto a fresh Feature, so no
 * key is required and any key the JSON leaves out keeps the default from Feature(). toJson writes
 * all four keys in a fixed order.
 */
package com.pelnerix.footpath.api.responses

import com.pelnerix.footpath.api.responses.ProductResponse.Feature
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util.unexpectedNull

class ProductResponse_FeatureJsonAdapter(moshi: Moshi) : JsonAdapter<Feature>() {
    /**
     * selectName returns a position in this list, and branches 0 to 3 in fromJson rely on this
     * exact order.
     */
    private val options = JsonReader.Options.of(
        "id",
        "iconUrl",
        "subtitle",
        "title",
    )

    /**
     * Shared by id, subtitle and title, whose branches turn a JSON null into unexpectedNull rather
     * than storing it.
     */
    private val stringAdapter = moshi.adapter<String>(
        String::class.java, emptySet(), "id"
    )

    private val iconUrlAdapter = moshi.adapter<String>(
        String::class.java, emptySet(), "iconUrl"
    )

    override fun toString(): String = "GeneratedJsonAdapter(ProductResponse.Feature)"

    override fun fromJson(reader: JsonReader): Feature {
        var id: String? = null
        var iconUrl: String? = null
        // iconUrl may be null, so a flag rather than a null check tells an explicit null apart
        // from an absent key.
        var isIconUrlSet = false
        var subtitle: String? = null
        var title: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> id =
                    stringAdapter.fromJson(reader) ?: throw unexpectedNull(
                        "id", "id", reader
                    )

                1 -> {
                    iconUrl = iconUrlAdapter.fromJson(reader)
                    isIconUrlSet = true
                }

                2 -> subtitle =
                    stringAdapter.fromJson(reader) ?: throw unexpectedNull(
                        "subtitle", "subtitle", reader
                    )

                3 -> title =
                    stringAdapter.fromJson(reader) ?: throw unexpectedNull(
                        "title", "title", reader
                    )

                -1 -> {
                    // An unknown name and its whole value, nested objects included, are skipped,
                    // so extra keys do not fail the read.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A repeated key keeps its last value. For {"id":"a","note":1}, id becomes "a", note is
        // skipped, and iconUrl, subtitle and title keep the values Feature() gave them.
        return Feature().let {
            it.id = id ?: it.id
            it.iconUrl = if (isIconUrlSet) iconUrl else it.iconUrl
            it.subtitle = subtitle ?: it.subtitle
            it.title = title ?: it.title
            it
        }
    }

    override fun toJson(writer: JsonWriter, value: Feature?) {
        // The null check comes before beginObject, so a null value throws without writing any part
        // of an object.
        value ?: throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")

        writer.beginObject()
        writer.name("id")
        stringAdapter.toJson(writer, value.id)
        writer.name("iconUrl")
        iconUrlAdapter.toJson(writer, value.iconUrl)
        writer.name("subtitle")
        stringAdapter.toJson(writer, value.subtitle)
        writer.name("title")
        stringAdapter.toJson(writer, value.title)
        writer.endObject()
    }
}
