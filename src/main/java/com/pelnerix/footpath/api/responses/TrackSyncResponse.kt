/*
 * Holds a required list of Track results and two optional token strings named for sync and paging.
 */
package com.pelnerix.footpath.api.responses

import com.pelnerix.footpath.models.Track
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class TrackSyncResponse(
  val results: List<Track>,
  val nextSyncToken: String?,
  val nextPageToken: String?
)
