package com.pelnerix.footpath.offline

import com.mapbox.mapboxsdk.offline.OfflineRegion

/**
 * indexKey and indexValue only appear in the log message.
 */
suspend fun deleteDuplicateRegion(
	region: OfflineRegion,
	indexKey: String,
	indexValue: String
) {
	deleteRegion(region)
	// Reached only if deleteRegion returns without throwing.
	l.a.a.a("Deleted duplicate region ${region.id}: $indexKey, $indexValue")
}
