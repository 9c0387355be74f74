/*
 * Finishes turning recorded tracks into routes of a list: it saves the routes, hides the progress
 * curtain and opens the list detail.
 */
package com.pelnerix.footpath

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.pelnerix.footpath.api.toRoute
import com.pelnerix.footpath.database.ListRepository
import com.pelnerix.footpath.models.List
import com.pelnerix.footpath.models.Track
import java.util.Date

internal suspend fun convertTracksToRouteList(self: MainActivity, list: List, tracks: kotlin.collections.List<Track>) {
  // If the repository was never set up, this throws IllegalStateException before anything is
  // saved, and the curtain stays visible.
  val repo = ListRepository.getInstance() ?: throw IllegalStateException("ListRepository must be initialized")
  // Marked for the next sync to upload, as the editor marks a route it saves.
  repo.saveRoutesToList(list, tracks.map { it.toRoute().apply { locallyModifiedAt = Date() } }.toMutableList())

  val progressCurtain = self.findViewById<ConstraintLayout>(R.id.activity_progress_curtain)
  progressCurtain.visibility = View.GONE

  self.openListDetail(list)
}
