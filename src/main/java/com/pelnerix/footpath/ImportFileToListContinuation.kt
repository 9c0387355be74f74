/*
 * Saves imported routes into a list, stamping each with the current time first, then hides the
 * progress curtain and opens the list detail.
 */
package com.pelnerix.footpath

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.pelnerix.footpath.database.ListRepository
import com.pelnerix.footpath.models.List
import com.pelnerix.footpath.models.Route
import java.util.Date

internal suspend fun importFileToList(self: MainActivity, list: List, routes: kotlin.collections.List<Route>) {
  // If the repository is missing, this throws before any route is stamped, and the curtain stays
  // visible.
  val repo = ListRepository.getInstance() ?: throw IllegalStateException("ListRepository must be initialized")
  // Marked for the next sync to upload, as the editor marks a route it saves.
  routes.forEach { it.locallyModifiedAt = Date() }
  repo.saveRoutesToList(list, routes.toMutableList())

  val progressCurtain = self.findViewById<ConstraintLayout>(R.id.activity_progress_curtain)
  progressCurtain.visibility = View.GONE

  self.openListDetail(list)
}
