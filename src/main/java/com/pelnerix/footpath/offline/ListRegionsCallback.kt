package com.pelnerix.footpath.offline

import com.pelnerix.footpath.analytics.Analytics
import com.mapbox.mapboxsdk.offline.OfflineManager
import com.mapbox.mapboxsdk.offline.OfflineRegion

/**
 * Errors are only logged and reported; a successful listing hands the whole array to loadRegions.
 */
class ListRegionsCallback(private val manager: OfflineManager2) : OfflineManager.ListOfflineRegionsCallback {
	override fun onError(error: String) {
		l.a.a.b("List region error: $error")
		Analytics.logEventWithMessage(Analytics.AnalyticsEvent.OfflineManagerError, error)
	}

	override fun onList(offlineRegions: Array<OfflineRegion>) {
		manager.loadRegions(offlineRegions)
	}
}
