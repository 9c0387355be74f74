/*
 * Converts a Maneuver to and from a JSON object through Moshi, passing each property to an adapter
 * that is looked up once from the Moshi instance when this adapter is built. fromJson reads keys
 * in any order into local nullable variables, then creates a default Maneuver and overwrites only
 * the properties whose keys were present. toJson writes all twelve keys in a fixed order, and
 * names not in the options list are skipped on read.
 */
package com.pelnerix.footpath.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import kotlin.collections.List

class ManeuverJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<Maneuver>() {
  /**
   * The position of each name here is the index that selectName returns and that the when branches
   * in fromJson match on, so reordering or inserting a name means renumbering those branches.
   */
  private val options: JsonReader.Options =
      JsonReader.Options
          .of("banner", "id", "instruction", "intersections", "maneuverModifier",
              "maneuverType", "name", "roundabout", "shape", "sign", "timestamp",
              "weight")

  private val bannerAdapter: JsonAdapter<Banner> =
      moshi.adapter(Banner::class.java, emptySet(), "banner")

  /**
   * One non-null adapter is shared by id, instruction, maneuverModifier and maneuverType.
   */
  private val stringAdapter: JsonAdapter<String> =
      moshi.adapter(String::class.java, emptySet(), "id")

  private val intersectionsAdapter: JsonAdapter<List<CrossStreet>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, CrossStreet::class.java),
          emptySet(), "intersections")

  /**
   * This is the same String type as stringAdapter but is held as nullable, because name is the
   * only string property that may be null.
   */
  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "name")

  private val roundaboutAdapter: JsonAdapter<Roundabout?> =
      moshi.adapter(Roundabout::class.java, emptySet(), "roundabout")

  private val shapeAdapter: JsonAdapter<Maneuver.Shape> =
      moshi.adapter(Maneuver.Shape::class.java, emptySet(), "shape")

  private val signAdapter: JsonAdapter<Sign?> =
      moshi.adapter(Sign::class.java, emptySet(), "sign")

  private val timestampAdapter: JsonAdapter<Double> =
      moshi.adapter(Double::class.java, emptySet(), "timestamp")

  private val weightAdapter: JsonAdapter<Float> =
      moshi.adapter(Float::class.java, emptySet(), "weight")

  override fun fromJson(reader: JsonReader): Maneuver {
    var banner: Banner? = null
    var id: String? = null
    var instruction: String? = null
    var intersections: List<CrossStreet>? = null
    var maneuverModifier: String? = null
    var maneuverType: String? = null
    var name: String? = null
    // The *Set flags tell an explicit JSON null apart from an absent key: with the flag set, null
    // is stored, and without it the Maneuver default is kept.
    var nameSet = false
    var roundabout: Roundabout? = null
    var roundaboutSet = false
    var maneuverShape: Maneuver.Shape? = null
    var sign: Sign? = null
    var signSet = false
    var timestamp: Double? = null
    var weight: Float? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // For non-null properties a JSON null throws at once, naming the property and the reader
        // path, instead of storing null.
        0 -> banner = bannerAdapter.fromJson(reader) ?: throw Util.unexpectedNull("banner",
            "banner", reader)
        1 -> id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
        2 -> instruction = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("instruction",
            "instruction", reader)
        3 -> intersections = intersectionsAdapter.fromJson(reader) ?: throw Util.unexpectedNull("intersections",
            "intersections", reader)
        4 -> maneuverModifier =
            stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("maneuverModifier",
                "maneuverModifier", reader)
        5 -> maneuverType =
            stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("maneuverType",
                "maneuverType", reader)
        6 -> {
          name = nullableStringAdapter.fromJson(reader)
          nameSet = true
        }
        7 -> {
          roundabout = roundaboutAdapter.fromJson(reader)
          roundaboutSet = true
        }
        8 -> maneuverShape =
            shapeAdapter.fromJson(reader) ?: throw Util.unexpectedNull("shape", "shape", reader)
        9 -> {
          sign = signAdapter.fromJson(reader)
          signSet = true
        }
        10 -> timestamp =
            timestampAdapter.fromJson(reader) ?: throw Util.unexpectedNull("timestamp",
                "timestamp", reader)
        11 -> weight =
            weightAdapter.fromJson(reader) ?: throw Util.unexpectedNull("weight",
                "weight", reader)
        -1 -> {
          // Both the name and its value must be consumed so that the reader lands on the next key;
          // an unknown key holding a nested object is skipped whole.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Absent keys keep the defaults: timestamp 0.0, weight 0f, intersections empty, and id a new
    // random UUID on each parse. For the lateinit properties (banner, instruction,
    // maneuverModifier, maneuverType, shape), an absent key makes the fallback read an
    // uninitialized property, which throws UninitializedPropertyAccessException. For example,
    // {"weight":2.5} fails at banner.
    return Maneuver().apply {
      this.banner = banner ?: this.banner
      this.id = id ?: this.id
      this.instruction = instruction ?: this.instruction
      this.intersections = intersections ?: this.intersections
      this.maneuverModifier = maneuverModifier ?: this.maneuverModifier
      this.maneuverType = maneuverType ?: this.maneuverType
      this.name = if (nameSet) name else this.name
      this.roundabout = if (roundaboutSet) roundabout else this.roundabout
      this.shape = maneuverShape ?: this.shape
      this.sign = if (signSet) sign else this.sign
      this.timestamp = timestamp ?: this.timestamp
      this.weight = weight ?: this.weight
    }
  }

  /**
   * Keys are written in the same order as options, and name, roundabout and sign are passed along
   * even when they are null.
   */
  override fun toJson(writer: JsonWriter, value_: Maneuver?) {
    if (value_ == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("banner")
    // Reading a lateinit property that was never assigned throws here, before anything after the
    // opening brace is written.
    bannerAdapter.toJson(writer, value_.banner)
    writer.name("id")
    stringAdapter.toJson(writer, value_.id)
    writer.name("instruction")
    stringAdapter.toJson(writer, value_.instruction)
    writer.name("intersections")
    intersectionsAdapter.toJson(writer, value_.intersections)
    writer.name("maneuverModifier")
    stringAdapter.toJson(writer, value_.maneuverModifier)
    writer.name("maneuverType")
    stringAdapter.toJson(writer, value_.maneuverType)
    writer.name("name")
    nullableStringAdapter.toJson(writer, value_.name)
    writer.name("roundabout")
    roundaboutAdapter.toJson(writer, value_.roundabout)
    writer.name("shape")
    shapeAdapter.toJson(writer, value_.shape)
    writer.name("sign")
    signAdapter.toJson(writer, value_.sign)
    writer.name("timestamp")
    timestampAdapter.toJson(writer, value_.timestamp)
    writer.name("weight")
    weightAdapter.toJson(writer, value_.weight)
    writer.endObject()
  }

  override fun toString(): String = "GeneratedJsonAdapter(Maneuver)"
}
