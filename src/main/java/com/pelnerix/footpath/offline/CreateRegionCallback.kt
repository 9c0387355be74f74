/*
 * Adapts Mapbox's create-region callback so a suspended coroutine resumes with the newly created
 * region.
 */
package com.pelnerix.footpath.offline

import com.mapbox.mapboxsdk.offline.OfflineManager
import com.mapbox.mapboxsdk.offline.OfflineRegion
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class CreateRegionCallback(private val continuation: Continuation<OfflineRegion>) :
	OfflineManager.CreateOfflineRegionCallback {
	override fun onCreate(offlineRegion: OfflineRegion) = continuation.resume(offlineRegion)
	/**
	 * The failure text becomes an Error that is thrown at the suspended caller's resume point.
	 */
	override fun onError(error: String) = continuation.resumeWithException(Error(error))
}
