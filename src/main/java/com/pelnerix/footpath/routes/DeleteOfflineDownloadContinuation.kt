/*
 * Removes the route's offline map regions through the OfflineManager singleton, then clears the
 * view model's offline region; throws IllegalStateException when no manager instance exists.
 */
package com.pelnerix.footpath.routes

import com.pelnerix.footpath.offline.OfflineManager
import timber.log.Timber

suspend fun RouteDetailsViewModel.deleteOfflineDownload() {
    val offlineManager = OfflineManager.instance
        ?: error("OfflineManager must be initialized")
    offlineManager.deleteRegionsForRoute(this.route)
    this.setOfflineRegion(null)
    Timber.d("Download deleted")
}
