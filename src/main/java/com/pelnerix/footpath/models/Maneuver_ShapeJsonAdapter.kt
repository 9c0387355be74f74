/*
 * Converts Maneuver.Shape to and from a JSON object through Moshi. fromJson collects the six
 * values in any order and then calls the constructor, so a required value that is missing fails
 * only after the whole object has been read. toJson writes every property in declaration order.
 */
package com.pelnerix.footpath.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class Maneuver_ShapeJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<Maneuver.Shape>() {
  /**
   * Indices 0 to 5 here match the when branches in fromJson, and a name that is not listed yields
   * -1.
   */
  private val options: JsonReader.Options =
      JsonReader.Options
          .of("beginShapeIndex", "endShapeIndex", "beginHeading", "endHeading", "turnAngle", "distanceThreshold")

  /**
   * Shared by beginShapeIndex and endShapeIndex, just as floatAdapter is shared by the two
   * headings and turnAngle.
   */
  private val intAdapter: JsonAdapter<Int> =
      moshi.adapter(Int::class.java, emptySet(), "beginShapeIndex")

  private val floatAdapter: JsonAdapter<Float> =
      moshi.adapter(Float::class.java, emptySet(), "beginHeading")

  /**
   * javaObjectType asks for the boxed Double adapter, which accepts null, so distanceThreshold can
   * be absent or null.
   */
  private val distanceThresholdAdapter: JsonAdapter<Double?> =
      moshi.adapter(Double::class.javaObjectType, emptySet(), "distanceThreshold")

  override fun fromJson(reader: JsonReader): Maneuver.Shape {
    var beginShapeIndex: Int? = null
    var endShapeIndex: Int? = null
    var beginHeading: Float? = null
    var endHeading: Float? = null
    var turnAngle: Float? = null
    // No set flag is kept because the constructor takes null for distanceThreshold, so an absent
    // key and a JSON null both give null.
    var distanceThreshold: Double? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // A JSON null for a required value throws while reading, while an absent key throws later
        // in the constructor call.
        0 -> beginShapeIndex = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("beginShapeIndex",
            "beginShapeIndex", reader)
        1 -> endShapeIndex = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("endShapeIndex",
            "endShapeIndex", reader)
        2 -> beginHeading = floatAdapter.fromJson(reader) ?: throw Util.unexpectedNull("beginHeading",
            "beginHeading", reader)
        3 -> endHeading = floatAdapter.fromJson(reader) ?: throw Util.unexpectedNull("endHeading",
            "endHeading", reader)
        4 -> turnAngle = floatAdapter.fromJson(reader) ?: throw Util.unexpectedNull("turnAngle",
            "turnAngle", reader)
        5 -> distanceThreshold = distanceThresholdAdapter.fromJson(reader)
        -1 -> {
          // The unknown name and its whole value are consumed so that reading resumes at the next
          // key.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // For example,
    // {"beginShapeIndex":0,"endShapeIndex":4,"beginHeading":10,"endHeading":95,"turnAngle":85}
    // builds a Shape with distanceThreshold null, and leaving out turnAngle throws through
    // missingProperty.
    return Maneuver.Shape(
        beginShapeIndex = beginShapeIndex ?: throw Util.missingProperty("beginShapeIndex",
            "beginShapeIndex", reader),
        endShapeIndex = endShapeIndex ?: throw Util.missingProperty("endShapeIndex", "endShapeIndex",
            reader),
        beginHeading = beginHeading ?: throw Util.missingProperty("beginHeading", "beginHeading",
            reader),
        endHeading = endHeading ?: throw Util.missingProperty("endHeading", "endHeading", reader),
        turnAngle = turnAngle ?: throw Util.missingProperty("turnAngle", "turnAngle", reader),
        distanceThreshold = distanceThreshold
    )
  }

  /**
   * A null Shape throws unless this adapter is wrapped with nullSafe().
   */
  override fun toJson(writer: JsonWriter, value_: Maneuver.Shape?) {
    if (value_ == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("beginShapeIndex")
    intAdapter.toJson(writer, value_.beginShapeIndex)
    writer.name("endShapeIndex")
    intAdapter.toJson(writer, value_.endShapeIndex)
    writer.name("beginHeading")
    floatAdapter.toJson(writer, value_.beginHeading)
    writer.name("endHeading")
    floatAdapter.toJson(writer, value_.endHeading)
    writer.name("turnAngle")
    floatAdapter.toJson(writer, value_.turnAngle)
    writer.name("distanceThreshold")
    distanceThresholdAdapter.toJson(writer, value_.distanceThreshold)
    writer.endObject()
  }

  override fun toString(): String = "GeneratedJsonAdapter(Maneuver.Shape)"
}
