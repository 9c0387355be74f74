/*
 * Moshi adapter for SearchDetailResult. It reads six keys into locals and then copies them onto a
 * no-argument instance, and it writes all six back in alphabetical key order. Nested geometry and
 * component lists are handled by adapters requested from the Moshi instance at construction, so
 * their rules live in those adapters. Because the target class uses lateinit fields, both
 * directions depend on every field being set.
 */
package com.pelnerix.footpath.api.responses

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

@Suppress("ClassName")
class SearchDetailResultJsonAdapter(moshi: Moshi) : JsonAdapter<SearchDetailResult>() {
    /**
     * The alphabetical order here is the index order that selectName returns, and the 0 to 5
     * branches in fromJson rely on it.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "address", "categories", "components", "geometry", "id", "name")
    /**
     * One String adapter, requested under the "address" name, also serves id and name because
     * their values share a type.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "address")
    private val categoriesAdapter: JsonAdapter<List<String>> = moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java), emptySet(), "categories")
    private val componentsAdapter: JsonAdapter<List<SearchDetailResult.Component>> =
        moshi.adapter(
            Types.newParameterizedType(List::class.java, SearchDetailResult.Component::class.java), emptySet(), "components")
    private val geometryAdapter: JsonAdapter<SearchDetailResult.Geometry> =
        moshi.adapter(SearchDetailResult.Geometry::class.java, emptySet(), "geometry")

    override fun toString(): String = "GeneratedJsonAdapter(SearchDetailResult)"

    override fun fromJson(reader: JsonReader): SearchDetailResult {
        var valueAddress: String? = null
        var valueCategories: List<String>? = null
        var valueComponents: List<SearchDetailResult.Component>? = null
        var valueGeometry: SearchDetailResult.Geometry? = null
        var valueId: String? = null
        var valueName: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> valueAddress = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("address", "address", reader)
                1 -> valueCategories = categoriesAdapter.fromJson(reader) ?: throw Util.unexpectedNull("categories", "categories", reader)
                2 -> valueComponents = componentsAdapter.fromJson(reader) ?: throw Util.unexpectedNull("components", "components", reader)
                // A null geometry value throws like any other key; in the model, only the region
                // inside a geometry is nullable.
                3 -> valueGeometry = geometryAdapter.fromJson(reader) ?: throw Util.unexpectedNull("geometry", "geometry", reader)
                4 -> valueId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
                5 -> valueName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "name", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return SearchDetailResult().also {
            // For a key absent from the input, the fallback reads the still-unset lateinit field
            // of the new instance, which throws UninitializedPropertyAccessException, so all six
            // keys must be present.
            it.address = valueAddress ?: it.address
            it.categories = valueCategories ?: it.categories
            it.components = valueComponents ?: it.components
            it.geometry = valueGeometry ?: it.geometry
            it.id = valueId ?: it.id
            it.name = valueName ?: it.name
        }
    }

    override fun toJson(writer: JsonWriter, value: SearchDetailResult?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("address")
        // Every field is read here, so serializing an instance with any lateinit field unset
        // throws before the object is finished.
        stringAdapter.toJson(writer, value.address)
        writer.name("categories")
        categoriesAdapter.toJson(writer, value.categories)
        writer.name("components")
        componentsAdapter.toJson(writer, value.components)
        writer.name("geometry")
        geometryAdapter.toJson(writer, value.geometry)
        writer.name("id")
        stringAdapter.toJson(writer, value.id)
        writer.name("name")
        stringAdapter.toJson(writer, value.name)
        writer.endObject()
    }
}
