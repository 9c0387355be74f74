/*
 * Converts ElevationResponse to and from a JSON object whose elevations key holds an array of
 * float arrays. One nested-list adapter handles the whole value, so element parsing and type
 * errors come from Moshi's collection and float adapters. Unknown keys are skipped, and a null or
 * missing elevations field raises an error.
 */
package com.pelnerix.footpath.api.responses

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class ElevationResponseJsonAdapter(
  moshi: Moshi
) : JsonAdapter<ElevationResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("elevations")

  /**
   * Float::class.javaObjectType gives the boxed java.lang.Float, since list elements cannot be
   * primitives; for example [[0.0, 12.5]] parses to listOf(listOf(0f, 12.5f)).
   */
  private val listOfListOfFloatAdapter: JsonAdapter<List<List<Float>>> =
      moshi.adapter<List<List<Float>>>(Types.newParameterizedType(List::class.java,
      Types.newParameterizedType(List::class.java, Float::class.javaObjectType)), emptySet(),
      "elevations")

  public override fun fromJson(reader: JsonReader): ElevationResponse {
    var elevations: List<List<Float>>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> elevations = listOfListOfFloatAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
            "elevations", "elevations", reader)
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // An empty array is accepted and yields an empty list.
    return ElevationResponse(
        elevations = elevations ?: throw Util.missingProperty("elevations", "elevations", reader)
    )
  }

  public override fun toJson(writer: JsonWriter, value: ElevationResponse?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("elevations")
    listOfListOfFloatAdapter.toJson(writer, value.elevations)
    writer.endObject()
  }

  public override fun toString(): String = buildString(42) {
      append("GeneratedJsonAdapter(").append("ElevationResponse").append(')') }
}
