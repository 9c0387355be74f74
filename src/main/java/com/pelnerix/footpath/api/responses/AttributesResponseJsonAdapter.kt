/*
 * Maps AttributesResponse to and from a JSON object with one nullable title field, ignoring
 * unknown keys when reading.
 */
package com.pelnerix.footpath.api.responses

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class AttributesResponseJsonAdapter(
  moshi: Moshi
) : JsonAdapter<AttributesResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("title")

  /**
   * Typed as nullable String, so a JSON null reads as null instead of raising an error.
   */
  private val stringAdapter: JsonAdapter<String?> = moshi.adapter<String?>(String::class.java,
      emptySet(), "title")

  public override fun fromJson(reader: JsonReader): AttributesResponse {
    var title: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> title = stringAdapter.fromJson(reader)
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // An absent title and an explicit null both yield title = null, so {} reads successfully.
    return AttributesResponse(
        title = title
    )
  }

  /**
   * A null value itself throws; only the title inside it may be null.
   */
  public override fun toJson(writer: JsonWriter, value: AttributesResponse?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("title")
    stringAdapter.toJson(writer, value.title)
    writer.endObject()
  }

  public override fun toString(): String = buildString(44) {
      append("GeneratedJsonAdapter(").append("AttributesResponse").append(')')
  }
}
