/*
 * Restores saved state into the TrackManager: first a trip from currentTripFile, if the file holds
 * non-blank JSON, then the temporary track from the repository, if one exists. The track
 * assignment and the switch to Paused run on the main dispatcher, while the file and repository
 * reads run in the caller's context.
 */
package com.pelnerix.footpath.guidance

import com.pelnerix.footpath.api.jsonAdapter
import com.pelnerix.footpath.database.TemporaryTrackRepository
import com.pelnerix.footpath.models.Trip
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun TrackManager.loadTemporaryStateCoroutine() {
    if (currentTripFile.exists()) {
        val jsonString: String = currentTripFile.readText()
        if (jsonString.isNotBlank()) {
            val trip = Trip.jsonAdapter.fromJson(jsonString)
            this.restoreTrip(trip)
        }
    }
    currentTrackSessionFile.exists()

    val tempTrackRepo =
        TemporaryTrackRepository.instance ?: throw IllegalStateException("TemporaryTrackRepository must be initialized")
    if (tempTrackRepo.hasTemporaryTrack()) {
        val trackRepo =
            TemporaryTrackRepository.instance ?: throw IllegalStateException("TemporaryTrackRepository must be initialized")
        val tempTrack = trackRepo.getTemporaryTrack()
        // If the repository reports a track but returns null, the tracker and state stay
        // unchanged.
        tempTrack?.let { track ->
            withContext(Dispatchers.Main) {
                tracker?.track = track
                state = GuidanceState.Paused
            }
        }
    }
}
