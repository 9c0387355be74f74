/*
 * Converts a Place to and from a JSON object with Moshi. Both directions hand every value to one
 * shared nullable string adapter. When decoding, a missing key and a JSON null both give null.
 * When encoding, every key is named in a fixed order, and the writer's own null setting decides
 * whether null values appear in the output.
 */
package com.pelnerix.footpath.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class PlaceJsonAdapter(
  moshi: Moshi
) : JsonAdapter<Place>() {
  /**
   * The order of these names fixes the indexes matched in fromJson, from street as 0 to country as
   * 4.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("street", "sublocality",
      "locality", "admin", "country")

  private val stringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(),
      "street")

  override fun fromJson(reader: JsonReader): Place {
    var street: String? = null
    var sublocality: String? = null
    var locality: String? = null
    var admin: String? = null
    var country: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // selectName gives -1 for names not in options, so extra keys are skipped, not rejected; a
      // repeated key keeps its last value.
      when (reader.selectName(options)) {
        0 -> street = stringAdapter.fromJson(reader)
        1 -> sublocality = stringAdapter.fromJson(reader)
        2 -> locality = stringAdapter.fromJson(reader)
        3 -> admin = stringAdapter.fromJson(reader)
        4 -> country = stringAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return Place(
        street = street,
        sublocality = sublocality,
        locality = locality,
        admin = admin,
        country = country
    )
  }

  override fun toJson(writer: JsonWriter, value: Place?) {
    // A null Place cannot be written directly; a caller that needs null output wraps this adapter
    // with nullSafe().
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("street")
    stringAdapter.toJson(writer, value.street)
    writer.name("sublocality")
    stringAdapter.toJson(writer, value.sublocality)
    writer.name("locality")
    stringAdapter.toJson(writer, value.locality)
    writer.name("admin")
    stringAdapter.toJson(writer, value.admin)
    writer.name("country")
    stringAdapter.toJson(writer, value.country)
    writer.endObject()
  }

  override fun toString(): String = buildString(38) {
      append("GeneratedJsonAdapter(").append("Place").append(')')
    }
}
