/*
 * Member roles; each constant's @Json name equals its value string, so the JSON text and value
 * agree.
 */
package com.pelnerix.footpath.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
enum class MemberRole(val value: String) {
    @Json(name = "owner") Owner("owner"),
    @Json(name = "editor") Editor("editor"),
    @Json(name = "viewer") Viewer("viewer");

    companion object {}
}
