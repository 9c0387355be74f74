/*
 * Route shape categories serialized under snake_case names, e.g. OutAndBack is read and written as
 * out_and_back.
 */
package com.pelnerix.footpath.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
enum class RouteType(val value: String) {
    @Json(name = "unknown") Unknown("unknown"),
    @Json(name = "point_to_point") PointToPoint("point_to_point"),
    @Json(name = "loop") Loop("loop"),
    @Json(name = "out_and_back") OutAndBack("out_and_back");

    companion object {}
}
