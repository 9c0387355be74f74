/*
 * Runs sync rounds that fetch routes and tracks from the API in parallel, and tells the
 * SyncHandler when a round starts and ends. startSync is the entry point. While a round is
 * running, further requests only set syncPending, and the completion listener then starts one more
 * round, so overlapping requests collapse into a single queued round. A round waits for a
 * location, refreshes remote config if the location was found, runs both sync requests and waits
 * for them, and ends when the Firebase user reload completes.
 */
package com.pelnerix.footpath.sync

import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.pelnerix.footpath.analytics.Analytics
import com.pelnerix.footpath.api.ApiResult
import com.pelnerix.footpath.api.FootpathApiRepository
import com.pelnerix.footpath.api.responses.ErrorResponse
import com.pelnerix.footpath.api.responses.RouteSyncResponse
import com.pelnerix.footpath.api.responses.TrackSyncResponse
import com.pelnerix.footpath.auth.AuthManager
import com.pelnerix.footpath.database.RouteRepository
import com.pelnerix.footpath.database.TrackRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import timber.log.Timber
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class SyncManager(private val handler: SyncHandler) {
    val callback = SyncCallback(this)
    val uiCallback = UiSyncCallback(this)

    private val scope = MainScope()
    var syncing = false
        private set
    private var syncPending = false

    inner class HandleUpdateAction {

        suspend operator fun invoke() {
            val authManager = checkNotNull(AuthManager.getInstance()) { "AuthManager must be initialized" }
            val loginError = authManager.guardRegistered()

            // A non-null result from guardRegistered stops the update: the error is tracked and no
            // sync is started.
            if (loginError != null) {
                Analytics.track(Analytics.AnalyticsEvent.SyncError,
                        loginError.error,
                        mapOf("type" to "update_login_error"))
                return
            }

            // During a running round this only marks a round as pending, as startSync does;
            // otherwise a new round is launched on the main dispatcher.
            if (syncing) {
                syncPending = true
            } else scope.launch(Dispatchers.Main) {
                startSync()
            }
        }
    }

    fun startSync() {
        if (syncing) {
            syncPending = true
            Timber.i("Enqueueing another sync round")
        } else {
            performSync()
            // performSync only launches a coroutine, so setting syncing afterwards still happens
            // before any work of the round runs.
            syncing = true
            handler.handleSyncStart()
        }
    }

    /**
     * Ends a round once the user reload task completes, whether it succeeded or failed.
     */
    private val syncCompleteListener =  OnCompleteListener<Void> {
        syncing = false
        handler.handleSyncFinished()

        Analytics.track(Analytics.AnalyticsEvent.SyncCompleted)

        // However many requests arrived during the round, only one extra round follows, and
        // startSync sets syncing again before the flag is cleared.
        if (syncPending) {
            startSync()
            syncPending = false
        }
    }

    private fun performSync() {
        // Fetch the locations first
        scope.launch(Dispatchers.Main) {
            val locationOk = fetchLocationWithTimeout()

            if (locationOk) {
                // Suspends until fetchAndActivate completes, success or failure, so the config
                // entries read below come after the fetch.
                suspendCoroutine<Unit> { continuation ->
                    FirebaseRemoteConfig.getInstance().fetchAndActivate()
                            .addOnCompleteListener { continuation.resume(Unit) }
                }
            }

            val latLng = if (locationOk) LocationManager.lastLocaton else null
            // A pubsub id is sent only when public routes are not shown.
            val pubsubId = if (!AppRemoteConfig.getEntry(AppRemoteConfig.SHOW_PUBLIC_ROUTES_CONFIG)) {
                requireNotNull(Preferences.getInstance()).getPubsubId()
            } else {
                null
            }

            // Request routes in parallel
            val routesTask = scope.async {
                val syncToken = Preferences.getInstance()!!.getRoutesSyncToken()
                val response = requireNotNull(FootpathApiRepository.getInstance())
                        .syncRoutes(syncToken, latLng, pubsubId)
                routeSyncCollector(response)
            }

            // Request tracks in parallel
            val tracksTask = scope.async {
                val syncToken = Preferences.getInstance()!!.getTracksSyncToken()
                val response = requireNotNull(FootpathApiRepository.getInstance())
                        .syncTracks(syncToken, latLng, pubsubId)
                trackSyncCollector(response)
            }

            // Wait for both
            routesTask.await()
            tracksTask.await()

            // Notify the handler we have finished here
            FirebaseAuth.getInstance().currentUser?.reload()?.addOnCompleteListener(syncCompleteListener)
        }
    }

    /**
     * Returns true when distance sorting is off (there is no provider), or when the location
     * request has finished within the 2000 ms wait with a non-null result. The full 2000 ms delay
     * always passes first.
     */
    private suspend fun fetchLocationWithTimeout(): Boolean {
        val provider = if (AppRemoteConfig.getEntry(AppRemoteConfig.DISTANCE_SORTING_CONFIG)) {
            LocationProvider(app)
        } else null
        val getCurrentLocation = scope.async { provider?.getCurrentLocation() }
        getCurrentLocation.start()
        delay(2000)

        // Example: with sorting on and the location still pending at 2000 ms, isCompleted is false
        // and the result is false, so routes and tracks sync without a location.
        return provider == null || (getCurrentLocation.isCompleted && getCurrentLocation.await() != null)
    }
}
