/*
 * Converts between JSON objects and SearchAutocompleteResult instances through Moshi. The
 * "components", "id" and "matches" values are handed to element adapters that are obtained from
 * the Moshi instance when the adapter is built. fromJson accepts the keys in any order and
 * collects each one into a local, then copies the ones it saw onto a freshly built
 * SearchAutocompleteResult. toJson writes all three keys back in a fixed order.
 */
package com.pelnerix.footpath.api.responses

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

@Suppress("ClassName")
class SearchAutocompleteResultJsonAdapter(
    moshi: Moshi
) : JsonAdapter<SearchAutocompleteResult>() {
    /**
     * selectName returns a matched key's position in this list, so this order fixes the 0, 1 and 2
     * branches in fromJson; reordering it without changing those branches would store values in
     * the wrong fields.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "components", "id", "matches")

    private val componentsAdapter: JsonAdapter<List<String>> =
        moshi.adapter(
            Types.newParameterizedType(List::class.java,
                String::class.java), emptySet(), "components")

    private val idAdapter: JsonAdapter<String> = moshi.adapter(
        String::class.java, emptySet(), "id")

    private val matchesAdapter: JsonAdapter<List<SearchAutocompleteResult.Match>> =
        moshi.adapter(
            Types.newParameterizedType(List::class.java,
                SearchAutocompleteResult.Match::class.java), emptySet(), "matches")

    override fun toString(): String =
        "GeneratedJsonAdapter(SearchAutocompleteResult)"

    override fun fromJson(reader: JsonReader): SearchAutocompleteResult {
        var valueComponents: List<String>? = null
        var valueId: String? = null
        var valueMatches: List<SearchAutocompleteResult.Match>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit JSON null for any known key throws instead of being stored, and a
                // repeated key simply overwrites the earlier value.
                0 -> valueComponents = componentsAdapter.fromJson(reader) ?: throw Util.unexpectedNull("components", "components", reader)
                1 -> valueId = idAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
                2 -> valueMatches = matchesAdapter.fromJson(reader) ?: throw Util.unexpectedNull("matches", "matches", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return SearchAutocompleteResult().also {
            // A key missing from the input leaves its local null, so the field keeps whatever the
            // no-argument constructor gave it.
            it.components = valueComponents ?: it.components
            it.id = valueId ?: it.id
            it.matches = valueMatches ?: it.matches
        }
    }

    override fun toJson(writer: JsonWriter, value: SearchAutocompleteResult?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("components")
        componentsAdapter.toJson(writer, value.components)
        writer.name("id")
        idAdapter.toJson(writer, value.id)
        writer.name("matches")
        matchesAdapter.toJson(writer, value.matches)
        writer.endObject()
    }
}
