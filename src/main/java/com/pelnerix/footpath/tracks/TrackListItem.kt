/*
 * Track list rows: a single track, or a section header with week id and title.
 */
package com.pelnerix.footpath.tracks

import com.pelnerix.footpath.models.Track

sealed class TrackListItem {
    data class TrackItem(val track: Track) : TrackListItem()

    data class SectionHeader(
        val weekId: String,
        val title: String,
    ) : TrackListItem()
}
