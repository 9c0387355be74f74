/*
 * Maps a JSON object with a single "elite" field to VerifyResponse and back, passing the field's
 * content to an EliteStatus adapter obtained from Moshi. The field is required: a null value or a
 * missing key makes fromJson throw. Unknown keys are skipped.
 */
package com.pelnerix.footpath.api.responses

import com.pelnerix.footpath.models.EliteStatus
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class VerifyResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<VerifyResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("elite")

  private val eliteStatusAdapter: JsonAdapter<EliteStatus> =
      moshi.adapter(EliteStatus::class.java, setOf(), "elite")

  public override
      fun fromJson(reader: JsonReader): VerifyResponse {
    var elite: EliteStatus? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> elite = eliteStatusAdapter.fromJson(reader) ?: throw Util.unexpectedNull("elite",
            "elite", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Built only after the object is closed, so a missing elite is reported with the reader's
    // final path.
    return VerifyResponse(
        elite = elite ?: throw Util.missingProperty("elite", "elite", reader)
    )
  }

  /**
   * As with the other adapters, a null VerifyResponse throws instead of being written as JSON
   * null.
   */
  public override fun toJson(writer: JsonWriter, value_: VerifyResponse?) {
    if (value_ == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("elite")
    eliteStatusAdapter.toJson(writer, value_.elite)
    writer.endObject()
  }

  public override fun toString(): String = "GeneratedJsonAdapter(VerifyResponse)"
}
