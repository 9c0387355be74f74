/*
 * Fields a track list can be sorted by, each read and written as its lowercase value, e.g. Date as
 * date.
 */
package com.pelnerix.footpath.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
enum class TrackSortField(val value: String) {
    @Json(name = "name") Name("name"),
    @Json(name = "distance") Distance("distance"),
    @Json(name = "date") Date("date"),
    @Json(name = "color") Color("color"),
    @Json(name = "custom") Custom("custom");

    companion object {}
}
