/*
 * Converts TrackStatInterval objects to and from JSON with Moshi. timestamp and duration are
 * required. For count and distance, a bit mask records which of the two were present, so that the
 * data class's own defaults apply to any key missing from the JSON. The object is built through
 * reflection on the default-argument constructor, which is looked up once and cached. toJson
 * writes all four keys.
 */
package com.pelnerix.footpath.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import java.util.Date

class TrackStatIntervalJsonAdapter(
  moshi: Moshi
) : JsonAdapter<TrackStatInterval>() {
  private val options: JsonReader.Options = JsonReader.Options.of("timestamp", "duration", "count",
      "distance")

  private val timestampAdapter: JsonAdapter<Date> = moshi.adapter(Date::class.java, emptySet(),
      "timestamp")

  private val durationAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.java, emptySet(),
      "duration")

  /**
   * The boxed Integer type lets this adapter return null for count; the distance adapter below
   * uses a boxed Double for the same reason.
   */
  private val countAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType, emptySet(),
      "count")

  private val distanceAdapter: JsonAdapter<Double?> = moshi.adapter(Double::class.javaObjectType,
      emptySet(), "distance")

  @Volatile
  private var constructorRef: Constructor<TrackStatInterval>? = null

  override fun fromJson(reader: JsonReader): TrackStatInterval {
    var timestamp: Date? = null
    var duration: Double? = null
    var count: Int? = null
    var distance: Double? = null
    // With all bits set, every parameter takes its default; clearing a bit makes the constructor
    // use the passed value instead.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> timestamp = timestampAdapter.fromJson(reader) ?: throw Util.unexpectedNull("timestamp",
            "timestamp", reader)
        1 -> duration = durationAdapter.fromJson(reader) ?: throw Util.unexpectedNull("duration",
            "duration", reader)
        2 -> {
          count = countAdapter.fromJson(reader)
          // This clears bit 2, the third parameter, which is count, turning -1 into -5. An
          // explicit JSON null still clears the bit, so the null is passed as the value.
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          distance = distanceAdapter.fromJson(reader)
          // This clears bit 3, which is distance; if both keys were read, mask0 ends as -13.
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    @Suppress("UNCHECKED_CAST")
    val localConstructor = this.constructorRef ?: TrackStatInterval::class.java.getDeclaredConstructor(Date::class.java, Double::class.javaPrimitiveType, Integer::class.javaObjectType, Double::class.javaObjectType, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
      this.constructorRef = it
    }
    // Missing required keys throw here, only after the whole object has been read.
    return localConstructor.newInstance(
        timestamp ?: throw Util.missingProperty("timestamp", "timestamp", reader),
        duration ?: throw Util.missingProperty("duration", "duration", reader),
        count,
        distance,
        mask0,
        null
    )
  }

  override fun toJson(writer: JsonWriter, value: TrackStatInterval?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("timestamp")
    timestampAdapter.toJson(writer, value.timestamp)
    writer.name("duration")
    durationAdapter.toJson(writer, value.duration)
    writer.name("count")
    countAdapter.toJson(writer, value.count)
    writer.name("distance")
    distanceAdapter.toJson(writer, value.distance)
    writer.endObject()
  }

  override fun toString(): String = "GeneratedJsonAdapter(TrackStatInterval)"
}
