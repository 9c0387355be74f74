package com.pelnerix.footpath

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.pelnerix.footpath.api.saveRawSegments
import com.pelnerix.footpath.database.TrackRepository
import com.pelnerix.footpath.models.Track

/**
 * Runs the bulk save to completion before touching the UI, so the tracks shown afterwards include
 * the imported ones.
 */
suspend fun MainActivity.saveTracksFromFile(tracks: List<Track>) {
    val trackRepository = TrackRepository.getInstance()
        ?: throw IllegalStateException("TrackRepository must be initialized")

    // The curtain is hidden only after the save returns; if the save throws, the curtain stays up.
    tracks.forEach { it.saveRawSegments(this) }
    trackRepository.bulkSaveTracks(tracks)

    // Hide progress, show tracks
    findViewById<ConstraintLayout>(R.id.activity_progress_curtain).visibility =
        View.GONE
    this.showTracks()
}
