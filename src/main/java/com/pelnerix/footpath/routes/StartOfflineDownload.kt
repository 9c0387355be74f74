/*
 * Starts tile downloading for the view model's route on the most recent basemap and stores the
 * resulting offline region on the view model.
 */
package com.pelnerix.footpath.routes

import com.pelnerix.footpath.map.MapBasemap
import com.pelnerix.footpath.offline.OfflineManager
import timber.log.Timber

/**
 * Starts the offline download of the route with Mapbox.
 */
suspend fun RouteDetailsViewModel.startOfflineDownload() {
    val context = context
    // first() throws if no recent basemap is returned.
    val basemap = MapBasemap.recentBasemaps(context).first()
    val offlineManager = OfflineManager.instance ?: throw IllegalStateException(
        "OfflineManager must be initialized"
    )
    val offlineRegion = offlineManager.downloadTilesForRoute(route, basemap)
    setOfflineRegion(offlineRegion)
    Timber.d("Download started")
}
