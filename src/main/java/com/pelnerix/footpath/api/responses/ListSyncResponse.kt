/*
 * Holds one page of models.List items with nullable next-sync and next-page tokens.
 */
package com.pelnerix.footpath.api.responses

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ListSyncResponse(
    val results: List<com.pelnerix.footpath.models.List>,
    val nextSyncToken: String?,
    val nextPageToken: String?,
)
