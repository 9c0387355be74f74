/*
 * JSON body with an optional title, which may be null or absent.
 */
package com.pelnerix.footpath.api.responses

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AttributesResponse(
    val title: String?
)
