/*
 * Holds one page of ListRoute results with nullable tokens for the next sync and the next page.
 */
package com.pelnerix.footpath.api.responses

import com.pelnerix.footpath.models.ListRoute
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ListRouteSyncResponse(
    val results: List<ListRoute>,
    val nextSyncToken: String?,
    val nextPageToken: String?,
)
