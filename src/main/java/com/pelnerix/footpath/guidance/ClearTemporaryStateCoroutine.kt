/*
 * Deletes the stored temporary track, and throws IllegalStateException if the repository instance
 * has not been set up.
 */
package com.pelnerix.footpath.guidance

import com.pelnerix.footpath.database.TemporaryTrackRepository

internal suspend fun clearTemporaryStateCoroutine() {
    val tempTrackRepo =
        TemporaryTrackRepository.instance ?: throw IllegalStateException("TemporaryTrackRepository must be initialized")
    tempTrackRepo.deleteTemporaryTrack()
}
