package com.pelnerix.footpath

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.pelnerix.footpath.api.saveRawSegments
import com.pelnerix.footpath.database.TrackRepository
import com.pelnerix.footpath.models.Track
import com.pelnerix.footpath.tracks.generateStats
import java.util.Date

/**
 * Runs the bulk save to completion before touching the UI, so the tracks shown afterwards include
 * the imported ones.
 */
suspend fun MainActivity.saveTracksFromFile(tracks: List<Track>) {
    val trackRepository = TrackRepository.getInstance()
        ?: throw IllegalStateException("TrackRepository must be initialized")

    // The curtain is hidden only after the save returns; if the save throws, the curtain stays up.
    // Each gets its stats, as a recording does, and is marked for the next sync to upload.
    tracks.forEach {
        it.generateStats()
        it.locallyModifiedAt = Date()
        it.saveRawSegments(this)
    }
    trackRepository.bulkSaveTracks(tracks)

    // Hide progress, show tracks
    findViewById<ConstraintLayout>(R.id.activity_progress_curtain).visibility =
        View.GONE
    this.showTracks()
}
