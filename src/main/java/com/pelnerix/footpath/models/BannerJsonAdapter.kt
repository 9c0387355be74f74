/*
 * Converts Banner to and from a JSON object with the keys exit, prompt, title and subtitle,
 * passing each value through one String adapter from Moshi. fromJson collects values in locals as
 * names arrive in any order and builds the Banner at the end; toJson writes all four names in
 * fixed order.
 */
package com.pelnerix.footpath.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class BannerJsonAdapter(moshi: Moshi) : JsonAdapter<Banner>() {
    private val booleanAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, setOf(),
        "exit")
    /**
     * selectName returns a name's position in this list, so when branches 0 to 3 depend on this
     * order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("exit", "prompt", "title",
        "subtitle")
    override fun fromJson(reader: JsonReader): Banner {
        var exit: String? = null
        var prompt: String? = null
        var title: String? = null
        var subtitle: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                0 -> exit = booleanAdapter.fromJson(reader)
                1 -> prompt = booleanAdapter.fromJson(reader)
                2 -> title = booleanAdapter.fromJson(reader)
                3 -> subtitle = booleanAdapter.fromJson(reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return Banner(exit, prompt, title, subtitle)
    }

    override fun toJson(writer: JsonWriter, value: Banner?) {
        if (value == null) {
            // A null Banner throws here; nullSafe() wraps the adapter so null is handled first.
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("exit")
        booleanAdapter.toJson(writer, value.exit)
        writer.name("prompt")
        booleanAdapter.toJson(writer, value.prompt)
        writer.name("title")
        booleanAdapter.toJson(writer, value.title)
        writer.name("subtitle")
        booleanAdapter.toJson(writer, value.subtitle)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(Banner)"
}
