/*
 * Reads and writes a Roundabout as a JSON object through Moshi, handing name, clockwise and
 * exitAngles to a string, a boolean and a float-list adapter. Decoding gathers values into local
 * nullables and builds the object only after the closing brace, so the required fields are checked
 * once all keys have been seen.
 */
package com.pelnerix.footpath.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import kotlin.collections.List

class RoundaboutJsonAdapter(
  moshi: Moshi
) : JsonAdapter<Roundabout>() {
  /**
   * The index order matches the branches in fromJson: name is 0, clockwise is 1 and exitAngles is
   * 2.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("name", "clockwise", "exitAngles")

  private val stringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(),
      "name")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java,
      emptySet(), "clockwise")

  /**
   * Float::class.javaObjectType gives the boxed Float, which is what the List type argument needs.
   */
  private val floatListAdapter: JsonAdapter<List<Float>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, Float::class.javaObjectType),
      emptySet(), "exitAngles")

  override fun fromJson(reader: JsonReader): Roundabout {
    var name: String? = null
    var clockwise: Boolean? = null
    var exitAngles: List<Float>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> name = stringAdapter.fromJson(reader)
        // An explicit JSON null for clockwise or exitAngles fails at once, with the field name and
        // reader path; only name may be null.
        1 -> clockwise = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("clockwise",
            "clockwise", reader)
        2 -> exitAngles = floatListAdapter.fromJson(reader) ?: throw Util.unexpectedNull("exitAngles",
            "exitAngles", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // A key that never appeared fails here instead; for example, {"name":"A","clockwise":true}
    // throws for the missing exitAngles.
    return Roundabout(
        name = name,
        clockwise = clockwise ?: throw Util.missingProperty("clockwise", "clockwise", reader),
        exitAngles = exitAngles ?: throw Util.missingProperty("exitAngles", "exitAngles", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value: Roundabout?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("name")
    stringAdapter.toJson(writer, value.name)
    writer.name("clockwise")
    booleanAdapter.toJson(writer, value.clockwise)
    writer.name("exitAngles")
    floatListAdapter.toJson(writer, value.exitAngles)
    writer.endObject()
  }

  override fun toString(): String = buildString(38) {
      append("GeneratedJsonAdapter(").append("Roundabout").append(')')
    }
}
