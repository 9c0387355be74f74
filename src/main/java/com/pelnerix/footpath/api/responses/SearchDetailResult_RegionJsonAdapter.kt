/*
 * Maps JSON objects holding "ne" and "sw" number lists to Region instances and back, using one
 * List<Double> adapter for both corners. Neither key is required: fromJson starts from a default
 * Region and replaces only the corners present. A corner given as null fails. toJson writes ne
 * before sw and throws on a null Region.
 */
package com.pelnerix.footpath.api.responses

import com.pelnerix.footpath.api.responses.SearchDetailResult.Region
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class SearchDetailResult_RegionJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<Region>() {
  /**
   * Index 0 is ne and index 1 is sw in selectName results.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("ne", "sw")

  private val listOfDoubleAdapter: JsonAdapter<List<Double>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, Double::class.javaObjectType),
      setOf(), "ne")

  public override fun fromJson(reader: JsonReader): Region {
    var ne: List<Double>? = null
    var sw: List<Double>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> ne = listOfDoubleAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("ne", "ne", reader)
        1 -> sw = listOfDoubleAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("sw", "sw", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // For {"sw":[1.0,2.0]} the result has sw [1.0, 2.0] and whatever ne a fresh Region() holds;
    // list lengths are not checked.
    return Region().apply {
      this.ne = ne ?: this.ne
      this.sw = sw ?: this.sw
    }
  }

  public override fun toJson(writer: JsonWriter, value_: Region?) {
    if (value_ == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("ne")
    listOfDoubleAdapter.toJson(writer, value_.ne)
    writer.name("sw")
    listOfDoubleAdapter.toJson(writer, value_.sw)
    writer.endObject()
  }

  public override fun toString(): String = "GeneratedJsonAdapter(SearchDetailResult.Region)"
}
