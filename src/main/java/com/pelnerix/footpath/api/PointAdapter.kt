/*
 * Converts a geojson Point to and from a two-number JSON array ordered longitude, then latitude.
 */
package com.pelnerix.footpath.api

import com.mapbox.geojson.Point
import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.ToJson

class PointAdapter {
    @ToJson
    fun toJson(point: Point): List<Double> {
        return listOf(point.longitude(), point.latitude())
    }

    @FromJson
    fun fromJson(point: List<Double>): Point {
        // An array with any other length, such as one that also carries altitude, is rejected
        // instead of being indexed.
        if (point.size != 2) {
            throw JsonDataException("Misformatted json point $point")
        }
        return Point.fromLngLat(point[0], point[1])
    }
}
