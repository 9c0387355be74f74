/*
 * Deletes an offline region judged a duplicate, then logs its id with the matching index key and
 * value.
 */
package com.pelnerix.footpath.offline

import com.mapbox.mapboxsdk.offline.OfflineRegion
import timber.log.Timber

suspend fun deleteDuplicateRegion(
	region: OfflineRegion,
	indexKey: String,
	indexValue: String
) {
	region.deleteRegion()
	Timber.d("Deleted duplicate region ${region.id}: $indexKey, $indexValue")
}
