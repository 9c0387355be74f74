/*
 * Holds synced Route results with optional next-sync and next-page tokens, all mutable.
 */
package com.pelnerix.footpath.api.responses

import com.pelnerix.footpath.models.Route
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RouteSyncResponse(
    var results: List<Route>,
    var nextSyncToken: String?,
    var nextPageToken: String?
)
