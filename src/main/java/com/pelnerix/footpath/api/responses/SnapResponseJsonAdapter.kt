/*
 * Reads and writes SnapResponse objects with a single optional "polyline" string. Unknown keys are
 * skipped, and a null SnapResponse cannot be written.
 */
package com.pelnerix.footpath.api.responses

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class SnapResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<SnapResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("polyline")

  /**
   * Declared nullable, so a JSON null polyline is accepted instead of being rejected as in the
   * other adapters.
   */
  private val stringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, setOf(),
      "polyline")

  public override fun fromJson(reader: JsonReader): SnapResponse {
    var polyline: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> polyline = stringAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // An absent polyline and a null polyline both yield polyline = null, which makes decodePoints
    // return null.
    return SnapResponse(
        polyline = polyline
    )
  }

  public override fun toJson(writer: JsonWriter, value_: SnapResponse?) {
    if (value_ == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("polyline")
    stringAdapter.toJson(writer, value_.polyline)
    writer.endObject()
  }

  public override fun toString(): String = "GeneratedJsonAdapter(SnapResponse)"
}
