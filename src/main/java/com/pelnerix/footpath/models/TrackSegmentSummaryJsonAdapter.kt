/*
 * Converts TrackSegmentSummary objects to and from JSON objects with Moshi, matching nine JSON
 * keys in any order. fromJson reads the two timestamps and up to seven polyline strings into
 * locals. It builds the object from the timestamps, then copies over each polyline it found, so
 * absent keys keep whatever the object already holds. Several JSON keys differ from the property
 * names, for example "cadences" maps to cadencePolyline and "polyline" maps to coordinatePolyline.
 * toJson writes every key in the same fixed order.
 */
package com.pelnerix.footpath.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.util.Date

class TrackSegmentSummaryJsonAdapter(
  moshi: Moshi
) : JsonAdapter<TrackSegmentSummary>() {
  /**
   * The position of each name here is the index that selectName returns, and the when branches in
   * fromJson rely on it, so reordering these names means renumbering those branches.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("startTimestamp",
      "endTimestamp", "cadences", "distances", "elevations", "heartrates", "motion", "polyline",
      "speeds")

  private val timestampAdapter: JsonAdapter<Date> = moshi.adapter(Date::class.java, emptySet(),
      "startTimestamp")

  /**
   * One String adapter is shared by all seven polyline keys, whatever name it was requested under.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "cadencePolyline")

  override fun fromJson(reader: JsonReader): TrackSegmentSummary {
    reader.beginObject()
    var startTimestamp: Date? = null
    var endTimestamp: Date? = null
    var cadencePolyline: String? = null
    var distancePolyline: String? = null
    var elevationPolyline: String? = null
    var heartratePolyline: String? = null
    var motionPolyline: String? = null
    var polyline: String? = null
    var speedPolyline: String? = null
    while (reader.hasNext()) {
      // selectName gives the name's index in options, or -1 for a name not listed there.
      when (reader.selectName(options)) {
        0 -> {
          // A key that is present with an explicit JSON null throws here, naming both the property
          // and the JSON key. A key that is absent is only caught after the loop.
          startTimestamp = timestampAdapter.fromJson(reader) ?: throw Util.unexpectedNull("startTimestamp", "startTimestamp", reader)
        }
        1 -> {
          endTimestamp = timestampAdapter.fromJson(reader) ?: throw Util.unexpectedNull("endTimestamp", "endTimestamp", reader)
        }
        2 -> {
          cadencePolyline = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("cadencePolyline", "cadences", reader)
        }
        3 -> {
          distancePolyline = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("distancePolyline", "distances", reader)
        }
        4 -> {
          elevationPolyline = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("elevationPolyline", "elevations", reader)
        }
        5 -> {
          heartratePolyline = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("heartratePolyline", "heartrates", reader)
        }
        6 -> {
          motionPolyline = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("motionPolyline", "motion", reader)
        }
        7 -> {
          polyline = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("polyline", "polyline", reader)
        }
        8 -> {
          speedPolyline = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("speedPolyline", "speeds", reader)
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Discarding the unknown field's value leaves the reader at the next name, so extra keys
          // never stop parsing.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Both timestamps are constructor arguments, so a missing one throws missingProperty only
    // after the whole object has been consumed.
    return TrackSegmentSummary(
        startTimestamp = startTimestamp ?: throw Util.missingProperty("startTimestamp",
            "startTimestamp", reader),
        endTimestamp = endTimestamp ?: throw Util.missingProperty("endTimestamp", "endTimestamp",
            reader)
    ).also {
      // Each polyline falls back to the object's own value when its key was absent. For example,
      // JSON holding only the timestamps and "speeds" changes speedPolyline and leaves the other
      // six untouched.
      it.cadencePolyline = cadencePolyline ?: it.cadencePolyline
      it.distancePolyline = distancePolyline ?: it.distancePolyline
      it.elevationPolyline = elevationPolyline ?: it.elevationPolyline
      it.heartratePolyline = heartratePolyline ?: it.heartratePolyline
      it.motionPolyline = motionPolyline ?: it.motionPolyline
      it.coordinatePolyline = polyline ?: it.coordinatePolyline
      it.speedPolyline = speedPolyline ?: it.speedPolyline
    }
  }

  override fun toJson(writer: JsonWriter, value: TrackSegmentSummary?) {
    if (value == null) {
      // A null top-level value is rejected; callers wanting null output must use nullSafe() on
      // this adapter.
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("startTimestamp")
    timestampAdapter.toJson(writer, value.startTimestamp)
    writer.name("endTimestamp")
    timestampAdapter.toJson(writer, value.endTimestamp)
    writer.name("cadences")
    stringAdapter.toJson(writer, value.cadencePolyline)
    writer.name("distances")
    stringAdapter.toJson(writer, value.distancePolyline)
    writer.name("elevations")
    stringAdapter.toJson(writer, value.elevationPolyline)
    writer.name("heartrates")
    stringAdapter.toJson(writer, value.heartratePolyline)
    writer.name("motion")
    stringAdapter.toJson(writer, value.motionPolyline)
    writer.name("polyline")
    stringAdapter.toJson(writer, value.coordinatePolyline)
    writer.name("speeds")
    stringAdapter.toJson(writer, value.speedPolyline)
    writer.endObject()
  }

  override fun toString(): String = "GeneratedJsonAdapter(TrackSegmentSummary)"
}
