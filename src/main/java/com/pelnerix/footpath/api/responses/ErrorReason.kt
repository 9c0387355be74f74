/*
 * Error payload carrying a single required, non-null message string.
 */
package com.pelnerix.footpath.api.responses

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ErrorReason(
    val msg: String
)
