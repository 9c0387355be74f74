/*
 * Receives Mapbox offline-download callbacks for one region on behalf of a RouteDetailsViewModel.
 * Every status update is pushed into the view model's downloadStatus. Tile-limit overflows, errors
 * and completion are logged with Timber and reported to Analytics, tagged with the region's route
 * and style ids read through the routeId and styleId extensions. The observer only records these
 * outcomes and does not stop or restart the download.
 */
package com.pelnerix.footpath.routes

import com.pelnerix.footpath.analytics.Analytics
import com.pelnerix.footpath.offline.routeId
import com.pelnerix.footpath.offline.styleId
import com.mapbox.mapboxsdk.offline.OfflineRegion
import com.mapbox.mapboxsdk.offline.OfflineRegionError
import com.mapbox.mapboxsdk.offline.OfflineRegionStatus
import timber.log.Timber

class RouteDownloadObserver internal constructor(
    private val viewModel: RouteDetailsViewModel,
    private val region: OfflineRegion
) : OfflineRegion.OfflineRegionObserver {

    override fun mapboxTileCountLimitExceeded(limit: Long) {
        // Notify if offline region exceeds maximum tile count
        Timber.e("Mapbox tile count limit exceeded $limit")
        val routeId = region.routeId
        val styleId = region.styleId
        Analytics.logEvent(
            Analytics.AnalyticsEvent.OfflineManagerMaxTilesError, mapOf("id" to routeId, "style" to styleId)
        )
    }

    override fun onError(error: OfflineRegionError) {
        // Print an error message to the console
        Timber.e("Download error reason: ${error.reason} ${error.message}")
        // The reason is wrapped as the cause of an Error built from the message, so both reach
        // analytics in one throwable.
        val e = Error(error.message, Error(error.reason))
        val routeId = region.routeId
        val styleId = region.styleId
        Analytics.logEventWithDetails(
            Analytics.AnalyticsEvent.OfflineManagerError, e,
            mapOf("id" to routeId, "style" to styleId)
        )
    }

    override fun onStatusChanged(status: OfflineRegionStatus) {
        viewModel.downloadStatus.value = status
        // Only statuses with isComplete set emit the completion event; progress updates just
        // refresh downloadStatus.
        if (status.isComplete) {
            val routeId = region.routeId
            val styleId = region.styleId
            Analytics.logEvent(
                Analytics.AnalyticsEvent.OfflineManagerDownloadComplete,
                mapOf("id" to routeId, "style" to styleId)
            )
        }
    }
}
