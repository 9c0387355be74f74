/*
 * Passes Mapbox's stored offline regions to the app OfflineManager's loadRegions; a listing
 * failure is only logged and sent to analytics.
 */
package com.pelnerix.footpath.offline

import com.pelnerix.footpath.analytics.Analytics
import com.mapbox.mapboxsdk.offline.OfflineManager
import com.mapbox.mapboxsdk.offline.OfflineRegion
import timber.log.Timber

/**
 * The app's OfflineManager is fully qualified because Mapbox's OfflineManager is imported under
 * the same simple name.
 */
class ListRegionsCallback(private val manager: com.pelnerix.footpath.offline.OfflineManager) : OfflineManager.ListOfflineRegionsCallback {
	override fun onError(error: String) {
		Timber.e("List region error: $error")
		Analytics.logEventWithMessage(Analytics.AnalyticsEvent.OfflineManagerError, error)
	}

	override fun onList(offlineRegions: Array<OfflineRegion>) {
		com.pelnerix.footpath.offline.OfflineManager.loadRegions(manager, offlineRegions)
	}
}
