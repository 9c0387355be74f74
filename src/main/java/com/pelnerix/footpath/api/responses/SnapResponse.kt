/*
 * Holds an optional encoded polyline string and decodes it into Mapbox GeoJSON Points at precision
 * 5 when asked.
 */
package com.pelnerix.footpath.api.responses

import com.mapbox.geojson.Point
import com.mapbox.geojson.utils.PolylineUtils
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SnapResponse(
  val polyline: String?
) {
  fun decodePoints(): MutableList<Point>? {
    return polyline?.let { PolylineUtils.decode(it, 5) }
  }
}
