/*
 * Exposes offline region deletion as a top-level suspend function that returns deleteRegion's
 * result.
 */
package com.pelnerix.footpath.offline

import com.mapbox.mapboxsdk.offline.OfflineRegion

suspend fun deleteRegionCoroutine(
	region: OfflineRegion
) = region.deleteRegion()
