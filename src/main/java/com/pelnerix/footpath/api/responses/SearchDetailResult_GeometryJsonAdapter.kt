/*
 * Reads and writes Geometry objects whose "coordinates" field is a list of boxed Doubles and whose
 * "region" field is handed to a Region adapter from the same Moshi instance. Coordinates are
 * mandatory: a missing or null value stops parsing. Region may be absent or null, and the two
 * cases are handled differently. toJson emits both fields in fixed order and refuses a null
 * Geometry.
 */
package com.pelnerix.footpath.api.responses

import com.pelnerix.footpath.api.responses.SearchDetailResult.Geometry
import com.pelnerix.footpath.api.responses.SearchDetailResult.Region
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class SearchDetailResult_GeometryJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<Geometry>() {
  private val options: JsonReader.Options = JsonReader.Options.of("coordinates", "region")

  private val listOfDoubleAdapter: JsonAdapter<List<Double>> =
      moshi.adapter(Types.newParameterizedType(List::class.java,
      Double::class.javaObjectType), setOf(), "coordinates")

  private val regionAdapter: JsonAdapter<Region> = moshi.adapter(Region::class.java, setOf(),
      "region")

  public override
      fun fromJson(reader: JsonReader): Geometry {
    var coordinates: List<Double>? = null
    var region: Region? = null
    // Records whether "region" appeared at all, so an explicit null can be told apart from an
    // absent key.
    var region_set: Boolean = false
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // Unlike region, a null coordinates list is rejected, because the list adapter's result must be
        // non-null.
        0 -> coordinates = listOfDoubleAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("coordinates", "coordinates", reader)
        1 -> {
          region = regionAdapter.fromJson(reader)
          region_set = true
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return Geometry().apply {
      // A missing "coordinates" key throws here, after the whole object has been consumed.
      this.coordinates = coordinates ?: throw Util.missingProperty("coordinates", "coordinates", reader)
      // {"region":null} stores null, while omitting region keeps the value a fresh Geometry()
      // holds.
      this.region = if (region_set) region else this.region
    }
  }

  public override fun toJson(writer: JsonWriter, value_: Geometry?) {
    if (value_ == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("coordinates")
    listOfDoubleAdapter.toJson(writer, value_.coordinates)
    writer.name("region")
    regionAdapter.toJson(writer, value_.region)
    writer.endObject()
  }

  public override fun toString(): String = "GeneratedJsonAdapter(SearchDetailResult.Geometry)"
}
