/*
 * Converts JSON objects to TrackSyncResponse and back, reading the results list through a
 * List<Track> adapter and both tokens through one shared nullable String adapter. Fields are
 * gathered into locals while the object is scanned. The response is built through its constructor
 * only after endObject, so the key order in the input does not matter. results is mandatory and
 * both tokens are optional.
 */
package com.pelnerix.footpath.api.responses

import com.pelnerix.footpath.models.Track
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class TrackSyncResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<TrackSyncResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("results", "nextSyncToken",
      "nextPageToken")

  private val resultsAdapter: JsonAdapter<List<Track>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, Track::class.java), setOf(),
      "results")

  /**
   * One nullable adapter serves both nextSyncToken and nextPageToken; the "nextSyncToken" argument
   * only labels it.
   */
  private val stringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, setOf(),
      "nextSyncToken")

  public override fun fromJson(reader: JsonReader): TrackSyncResponse {
    var results: List<Track>? = null
    var nextSyncToken: String? = null
    var nextPageToken: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // A results value given as null fails at once, while a missing results key fails at
        // construction below.
        0 -> results = resultsAdapter.fromJson(reader) ?: throw Util.unexpectedNull("results",
        "results", reader)
        1 -> nextSyncToken = stringAdapter.fromJson(reader)
        2 -> nextPageToken = stringAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // For {"results":[]} the response has an empty list and both tokens set to null.
    return TrackSyncResponse(
        results = results ?: throw Util.missingProperty("results", "results", reader),
        nextSyncToken = nextSyncToken,
        nextPageToken = nextPageToken
    )
  }

  public override fun toJson(writer: JsonWriter, value_: TrackSyncResponse?) {
    if (value_ == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("results")
    resultsAdapter.toJson(writer, value_.results)
    writer.name("nextSyncToken")
    stringAdapter.toJson(writer, value_.nextSyncToken)
    writer.name("nextPageToken")
    stringAdapter.toJson(writer, value_.nextPageToken)
    writer.endObject()
  }

  public override fun toString(): String = "GeneratedJsonAdapter(TrackSyncResponse)"
}
