/*
 * Converts between JSON objects with "text" and "type" string fields and Component instances,
 * reading both fields through one shared String adapter. fromJson starts from a default Component
 * and overwrites only the fields present in the input. toJson always writes both names, in that
 * fixed order.
 */
package com.pelnerix.footpath.api.responses

import com.pelnerix.footpath.api.responses.SearchDetailResult.Component
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class SearchDetailResult_ComponentJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<Component>() {
  /**
   * selectName returns 0 for text and 1 for type, matching this order.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("text", "type")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, setOf(),
      "text")

  public override
      fun fromJson(reader: JsonReader): Component {
    var text: String? = null
    var type: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // An explicit JSON null is rejected with an exception naming the field and the reader's
        // path, whereas an absent key is simply left unset.
        0 -> text = stringAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("text", "text", reader)
        1 -> type = stringAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("type", "type", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Absent keys fall back to whatever a fresh Component() holds; {"text":"A"} yields text "A"
    // and the default type.
    return Component().apply {
      this.text = text ?: this.text
      this.type = type ?: this.type
    }
  }

  public override fun toJson(writer: JsonWriter, value_: Component?) {
    if (value_ == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("text")
    stringAdapter.toJson(writer, value_.text)
    writer.name("type")
    stringAdapter.toJson(writer, value_.type)
    writer.endObject()
  }

  public override fun toString(): String = "GeneratedJsonAdapter(SearchDetailResult.Component)"
}
