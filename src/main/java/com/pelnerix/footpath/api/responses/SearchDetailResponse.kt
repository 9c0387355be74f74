/*
 * Response wrapper pairing one detail result with an integer source; Moshi generates its adapter.
 */
package com.pelnerix.footpath.api.responses

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SearchDetailResponse(
    val result: SearchDetailResult,
    val source: Int
)
