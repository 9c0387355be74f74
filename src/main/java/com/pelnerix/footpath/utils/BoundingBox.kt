/*
 * Holds a box's south-west and north-east corners and derives its center by averaging them.
 */
package com.pelnerix.footpath.utils

import com.mapbox.geojson.Point

data class BoundingBox(val sw: Point, val ne: Point) {
  val center: Point
    get() {
      return Point.fromLngLat(
        ((ne.longitude() + sw.longitude()) / 2.0),
        ((ne.latitude() + sw.latitude()) / 2.0)
      )
    }
}
