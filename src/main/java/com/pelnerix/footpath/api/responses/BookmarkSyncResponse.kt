package com.pelnerix.footpath.api.responses

import com.pelnerix.footpath.models.WaypointBookmark
import com.squareup.moshi.JsonClass

/*
    Response payload of a bookmark sync request.
*/
@JsonClass(generateAdapter = true)
data class BookmarkSyncResponse(
    var results: List<WaypointBookmark>,

    var nextSyncToken: String?,

    var nextPageToken: String?
)
