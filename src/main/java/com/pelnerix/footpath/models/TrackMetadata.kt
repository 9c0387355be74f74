/*
 * Records one context event: when it happened, its ContextEventType, and an integer value.
 */
package com.pelnerix.footpath.models

import com.squareup.moshi.JsonClass
import java.util.Date

@JsonClass(generateAdapter = true)
data class TrackMetadata(
    val timestamp: Date,
    val type: ContextEventType,
    val value: Int,
) {
    companion object
}
