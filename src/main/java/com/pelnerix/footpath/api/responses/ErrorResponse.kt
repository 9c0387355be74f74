/*
 * Holds a server error: an int code, a message, and optional reasons keyed by string.
 */
package com.pelnerix.footpath.api.responses

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ErrorResponse(
    val code: Int,
    val error: String,
    val errors: Map<String, ErrorReason>? = null,
)
