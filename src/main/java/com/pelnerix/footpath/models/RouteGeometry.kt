package com.pelnerix.footpath.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class RouteGeometry {
  /** The source of truth. This polyline has 5 digit accuracy (~1m). */
  var polyline: String? = null

  /**
   * Screen points, stored as lon/lat. This polyline has 3 digit accuracy (~110m).
   */
  var elevationPolyline: String? = null
}
