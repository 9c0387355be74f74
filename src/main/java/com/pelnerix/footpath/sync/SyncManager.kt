/*
 * Keeps local lists, routes and tracks in step with the server for a signed-in user. SyncManager
 * watches three repository count LiveData streams and registers an auth listener; a nonzero count
 * starts a pass, or marks one pending if a pass is already running. A pass uploads unsynced items
 * in three parallel jobs when the user qualifies, then downloads routes, tracks and lists in
 * parallel, each stream paging until the server returns a new sync token. Route, track and list
 * tokens live in default SharedPreferences, while each list's routes token lives on its list row.
 * The syncing and syncPending flags keep passes from overlapping, and initialize must create the
 * shared instance before use.
 */
package com.pelnerix.footpath.sync

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.LiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import com.pelnerix.footpath.analytics.Analytics
import com.pelnerix.footpath.analytics.Analytics.AnalyticsEvent
import com.pelnerix.footpath.api.ApiResult
import com.pelnerix.footpath.api.FootpathApiRepository
import com.pelnerix.footpath.api.hasRawSegments
import com.pelnerix.footpath.api.rawSegmentsFile
import com.pelnerix.footpath.api.responses.ErrorResponse
import com.pelnerix.footpath.api.responses.ListRouteSyncResponse
import com.pelnerix.footpath.api.responses.ListSyncResponse
import com.pelnerix.footpath.api.responses.RouteSyncResponse
import com.pelnerix.footpath.api.responses.TrackSyncResponse
import com.pelnerix.footpath.auth.AuthManager
import com.pelnerix.footpath.database.ListRepository
import com.pelnerix.footpath.database.ListRouteRepository
import com.pelnerix.footpath.database.RouteRepository
import com.pelnerix.footpath.database.TrackRepository
import com.pelnerix.footpath.models.EliteTier
import com.pelnerix.footpath.models.List
import com.pelnerix.footpath.models.MemberRole
import com.pelnerix.footpath.store.PurchaseManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Date
import kotlin.jvm.internal.Ref
import timber.log.Timber

class SyncManager private constructor(c: Context) {
    /**
     * True from the moment startSync commits to a pass until its download phase ends; startSync
     * returns at once while it is set, and onCountChanged records new changes in syncPending
     * instead.
     */
    var syncing = false
    /**
     * Set when item counts change during a pass; the finishing pass sees it and calls startSync
     * again, which clears it.
     */
    private var syncPending = false
    private val context: Context
    /**
     * Main-dispatcher scope: blocks launched here run on the main thread, and the same scope hosts
     * the parallel upload and download jobs.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    private val prefs: SharedPreferences
    /**
     * Count streams observed forever from init; any nonzero emission goes to onCountChanged.
     */
    private val routeCount: LiveData<Int>
    private val trackCount: LiveData<Int>
    private val listCount: LiveData<Int>

    /**
     * Downloads all changes.
     *
     * Dispatches 3 async jobs to sync routes, tracks, and lists in parallel.
     */
    private suspend fun downloadChanges() {
        Timber.d("Starting sync downloads")
        val jobs: MutableList<Job> = ArrayList()
        // Routes and tracks download independently of each other.
        jobs.add(scope.launch { syncRoutes() })
        jobs.add(scope.launch { syncTracks() })
        // Lists and list routes share one job and run in order: syncListRoutes reads the lists
        // stored locally, so running it after syncLists lets lists added by this pass have their
        // routes fetched too.
        jobs.add(
                scope.launch {
                    syncLists()
                    syncListRoutes()
                })
        // Suspends until all three jobs finish, so startSync clears syncing only after every
        // download stream has ended.
        jobs.map { it.join() }
        Timber.d("Finished sync downloads")
    }

    /**
     * Determines if there is any work to be done for sync.
     *
     * @return Whether the device has unsynced items.
     */
    private suspend fun hasChanges(): Boolean {
        val unsyncedRoutes = (RouteRepository.getInstance()
                ?: throw IllegalStateException("RouteRepository must be initialized")).unsyncedRoutes()
        val unsyncedTracks = (TrackRepository.instance
                ?: throw IllegalStateException("TrackRepository must be initialized")).unsyncedTracks()
        val unsyncedLists = (ListRepository.getInstance()
                ?: throw IllegalStateException("ListRepository must be initialized")).unsyncedLists()
        // Example: 0 lists, 2 tracks and 0 routes give 2 > 0, so true; empty unsynced sets give
        // false.
        return unsyncedLists.size + unsyncedTracks.size + unsyncedRoutes.size > 0
    }

    private fun onCountChanged(count: Int) {
        // A zero count never starts anything; a LiveData that already holds a value delivers it on
        // subscription, so this keeps an empty database from triggering a pass at startup.
        if (count == 0) return
        scope.launch {
            // While a pass runs, the change is only recorded; the running pass restarts itself
            // when it ends.
            if (syncing) {
                syncPending = true
            } else if (hasChanges()) {
                startSync()
            }
        }
    }

    /**
     * Clears stored sync tokens and resets local sync state.
     */
    private suspend fun clearSyncState() {
        // Null tokens make the next pass request each stream without a token.
        prefs
                .edit()
                .putString("fph_sync_token", null)
                .putString("fph_sync_token_lists", null)
                .putString("fph_sync_token_routes", null)
                .putString("fph_sync_token_tracks", null)
                .apply()

        // Per-list route tokens live on list rows, so they are reset through the repository on the
        // IO dispatcher.
        withContext(Dispatchers.IO) {
            (ListRepository.getInstance() ?: error("ListRepository must be initialized")).resetSyncTokens()
        }
    }

    /**
     * Clears sync state and removes all local lists, routes and tracks.
     */
    suspend fun logout() {
        // Tokens are cleared before the rows are deleted, so a later sign-in downloads from no
        // token rather than resuming from tokens that belonged to the removed data.
        withContext(Dispatchers.IO) {
            clearSyncState()
            (ListRepository.getInstance()
                    ?: throw IllegalStateException("ListRepository must be initialized")).deleteAll()
            (RouteRepository.getInstance()
                    ?: throw IllegalStateException("RouteRepository must be initialized")).deleteAll()
            (TrackRepository.instance
                    ?: throw IllegalStateException("TrackRepository must be initialized")).deleteAll()
        }
    }

    /**
     * Forces a full resync: tokens are dropped first, then startSync runs, whose own guards still
     * apply (it returns if a pass is running or there is no auth token).
     */
    fun completeSync() {
        scope.launch {
            clearSyncState()
            startSync()
        }
    }

    /**
     * Quick check before launching; startSync repeats the auth checks. It runs on the companion's
     * instance, which is this object unless initialize has been called again.
     */
    fun startSyncIfSignedIn() {
        if (!(AuthManager.getInstance()
                        ?: throw IllegalStateException("AuthManager must be initialized")).hasAuthToken) {
            return
        }
        scope.launch { instance?.startSync() }
    }

    fun startSync() {
        // Guards in order: a running pass, no auth token, and an expired token each end this call
        // before syncing is set.
        if (syncing) return
        val env = AuthManager.getInstance() ?: throw IllegalStateException("AuthManager must be initialized")
        val auth = env.hasAuthToken
        if (!auth) return
        val env2 = AuthManager.getInstance() ?: throw IllegalStateException("AuthManager must be initialized")
        val auth2 = env2.isTokenExpired
        // An expired token is refreshed asynchronously; refreshLogin returning null is treated as
        // success and retries startSync, while any returned error ends the attempt until something
        // calls again.
        if (auth2) {
            scope.launch {
                val refreshed = (AuthManager.getInstance()
                        ?: throw IllegalStateException("AuthManager must be initialized")).refreshLogin() == null
                if (refreshed) {
                    startSync()
                }
            }
            return
        }
        Timber.d("Starting sync")
        Analytics.logEvent(AnalyticsEvent.SyncStart, null)
        // Set synchronously, before the coroutine launches, so a second startSync in the meantime
        // returns at the first guard.
        syncing = true
        // Changes seen up to now are covered by this pass.
        syncPending = false

        // Uploads go only to registered users or to those whose eliteTier is at least Legacy in
        // the enum's ordering; everyone else still downloads.
        val sendLogin =
                (AuthManager.getInstance() ?: throw IllegalStateException("AuthManager must be initialized")).isRegisteredUser ||
                        (PurchaseManager.instance
                                ?: throw IllegalStateException("PurchaseManager must be initialized")).eliteTier >= EliteTier.Legacy
        // Upload finishes before download starts, so downloaded results are applied after local
        // edits have gone up.
        scope.launch {
            if (sendLogin) {
                uploadChanges()
            }
            downloadChanges()
            // Cleared before the pending check so the repeat startSync is not stopped by its own
            // guard.
            syncing = false
            if (syncPending) {
                startSync()
            }
        }
    }

    /**
     * Syncs the routes of a single list.
     */
    private suspend fun syncListRoutes(list: List) {
        // Each list keeps its own routes token on the list row (its syncToken) rather than in
        // preferences.
        val token = list.syncToken
        Timber.d("Syncing list routes " + list.name)
        // The first page is requested with the list's token and no page token;
        // syncListRoutesResult handles paging and saving the new token.
        syncListRoutesResult(list, token, FootpathApiRepository.getInstance().syncListRoutes(list.uuid, token, null))
        Timber.d("Finished syncing list routes " + list.name)
    }

    /**
     * Sync all lists' routes.
     */
    private suspend fun syncListRoutes() {
        // Lists the user owns and lists from others are combined into one pass.
        val allLists = (ListRepository.getInstance()
                ?: throw IllegalStateException("ListRepository must be initialized")).listsByUser().plus(
                (ListRepository.getInstance()
                        ?: throw IllegalStateException("ListRepository must be initialized")).listsByOthers())
        Timber.d("Syncing " + allLists.size + " lists' routes")
        // Lists are synced one after another within this job.
        for (list in allLists) {
            syncListRoutes(list)
        }
        Timber.d("Finished syncing " + allLists.size + " lists' routes")
    }

    /**
     * Synchronously sync Lists' metadata.
     */
    private suspend fun syncLists() {
        // Starting token; the same value is sent for every page of this pass.
        val token = prefs.getString("fph_sync_token_lists", null)
        Timber.d("Syncing lists")
        // If no page carries a sync token, nextToken stays null and the stored lists token is
        // cleared, so the next pass requests lists with no token.
        val nextToken = Ref.ObjectRef<String?>()
        syncListsResult(nextToken, token, FootpathApiRepository.getInstance().syncLists(token, null))
        prefs.edit().putString("fph_sync_token_lists", nextToken.element).apply()
        Timber.d("Finished syncing lists")
    }

    /**
     * Synchronously sync Routes metadata.
     */
    private suspend fun syncRoutes() {
        // RouteSyncCollector reads this preference again for later pages and writes the new token
        // when the last page arrives.
        val token = prefs.getString("fph_sync_token_routes", null)
        Timber.d("Syncing routes")
        routeSyncCollector(FootpathApiRepository.getInstance().syncRoutes(token, null))
        Timber.d("Finished syncing routes")
    }

    /**
     * Synchronously sync Tracks metadata.
     */
    private suspend fun syncTracks() {
        val token = prefs.getString("fph_sync_token_tracks", null)
        Timber.d("Syncing tracks")
        // TrackSyncCollector pages and stores its new token the same way as routes.
        trackSyncCollector(FootpathApiRepository.getInstance().syncTracks(token, null))
        Timber.d("Finished syncing tracks")
    }

    /**
     * Uploads all changes.
     *
     * Dispatches 3 async jobs to upload routes, tracks, and lists in parallel.
     */
    private suspend fun uploadChanges() {
        val jobs: MutableList<Job> = ArrayList()
        // Each kind uploads in its own job; this returns only after all three are joined, so
        // downloads never overlap uploads within a pass.
        jobs.add(scope.launch { uploadUnsyncedRoutes() })
        jobs.add(scope.launch { uploadUnsyncedTracks() })
        jobs.add(scope.launch { uploadUnsyncedLists() })
        jobs.map { it.join() }
    }

    /**
     * Uploads all lists pending sync.
     */
    private suspend fun uploadUnsyncedLists() {
        val unsyncedLists = (ListRepository.getInstance()
                ?: throw IllegalStateException("ListRepository must be initialized")).unsyncedLists()
        val listCount = unsyncedLists.size

        val listSyncTraces = ArrayList<ErrorResponse>()
        var uploadedCount = 0
        var failedCount = 0
        Timber.d("Starting list uploads: $listCount")
        for (list in unsyncedLists) {
            Timber.d("Enqueuing list " + list.name)
            // Request chosen by role and state. Owned lists upload when never accepted and update
            // afterwards. Other lists unfollow when archived and update once accepted. An
            // unaccepted list from someone else sends nothing: the response is null, so it takes
            // the success path below, gets acceptedAt stamped and is saved.
            val response = (if (list.role == MemberRole.Owner) {
                if (list.acceptedAt != null) FootpathApiRepository.getInstance().updateList(list).error else FootpathApiRepository.getInstance().uploadList(list).error
            } else if (list.deletedAt != null) {
                FootpathApiRepository.getInstance().unfollowList(list.uuid).error
            } else if (list.acceptedAt != null) {
                FootpathApiRepository.getInstance().updateList(list).error
            } else {
                list.locallyModifiedAt = null
                null
            })
            // Wrapped as Error only to carry the message into the upload analytics event.
            val error: Error?
            if (response != null) {
                Analytics.logEventWithMessage(
                        AnalyticsEvent.SyncError,
                        response.error,
                        mapOf("type" to "list_upload_error"))
                failedCount++
                listSyncTraces.add(response)
                // A 4xx on an archived list deletes it locally. A 404 on a synced list clears
                // acceptedAt, so an owned list is uploaded rather than updated on the next pass.
                if (list.deletedAt != null && response.code >= 400 && response.code < 500) {
                    (ListRepository.getInstance()
                            ?: throw IllegalStateException("ListRepository must be initialized")).permanentlyDeleteList(list)
                } else if (list.acceptedAt != null && response.code == 404) {
                    list.acceptedAt = null
                    (ListRepository.getInstance()
                            ?: throw IllegalStateException("ListRepository must be initialized")).saveList(list)
                } else {
                    Timber.d("Error uploading list " + list.uuid + ' ' + response.error)
                }
                error = Error(response.error)
            } else {
                uploadedCount++
                error = null
                // A successfully unfollowed or archived list is removed locally. Otherwise
                // acceptedAt is stamped so later changes go out as updates.
                if (list.deletedAt != null) {
                    (ListRepository.getInstance()
                            ?: throw IllegalStateException("ListRepository must be initialized")).permanentlyDeleteList(list)
                } else {
                    list.acceptedAt = Date()
                    list.locallyModifiedAt = null
                    (ListRepository.getInstance()
                            ?: throw IllegalStateException("ListRepository must be initialized")).saveList(list)
                }
            }
            // Logged once per list, on success or failure; error is null on success.
            Analytics.logEventWithDetails(
                    AnalyticsEvent.SyncUpload,
                    error,
                    mapOf(
                            "item_id" to list.uuid,
                            "content_type" to "list"))
            Timber.d("Finished list " + list.name)
        }
        Timber.d("Finished list uploads: " + uploadedCount + "/" + listCount)
    }

    /**
     * Uploads all routes in Database pending sync.
     */
    private suspend fun uploadUnsyncedRoutes() {
        val unsyncedRoutes = (RouteRepository.getInstance()
                ?: throw IllegalStateException("RouteRepository must be initialized")).unsyncedRoutes()
        val size = unsyncedRoutes.size
        val errors = ArrayList<ErrorResponse>()
        var uploadedCount = 0
        var failedCount = 0
        Timber.d("Starting route uploads: $size")

        // Fetched once and reused for every save and delete in the loop.
        val repository = RouteRepository.getInstance()
                ?: throw IllegalStateException("RouteRepository must be initialized")
        for (route in unsyncedRoutes) {
            // A route with acceptedAt set is sent as an update. Any other route is sent as a new
            // upload.
            val ret = (if (route.acceptedAt != null) FootpathApiRepository.getInstance().updateRoute(route) else FootpathApiRepository.getInstance().uploadRoute(route))
            var error: Error? = null
            val errorResponse = ret.error
            if (errorResponse != null) {
                Analytics.logEventWithMessage(
                        AnalyticsEvent.SyncError,
                        errorResponse.error,
                        mapOf("type" to "route_upload_error"))
                // Error handling checks in order: a deleted route with any 4xx is removed locally;
                // an accepted route with 404 loses acceptedAt so the next pass uploads it as new;
                // any other 4xx clears locallyModifiedAt; 5xx and other codes only log, leaving
                // the route for the next pass. Example: a deleted, accepted route getting 404
                // matches the first case and is deleted, not reset.
                errors.add(errorResponse)
                failedCount++
                if (route.deletedAt != null && errorResponse.code >= 400 && errorResponse.code < 500) {
                    repository.permanentlyDeleteRoute(route)
                } else if (route.acceptedAt != null && errorResponse.code == 404) {
                    route.acceptedAt = null
                    repository.saveRoute(route)
                } else if (errorResponse.code >= 400 && errorResponse.code < 500) {
                    route.locallyModifiedAt = null
                    repository.saveRoute(route)
                } else {
                    Timber.d("Error uploading route " + route.routeId + ' ' + errorResponse.error)
                }
                error = Error(errorResponse.error)
            }

            // On success, a route without deletedAt gets acceptedAt stamped so later passes send
            // updates. A route with deletedAt is deleted locally. The stamp goes on the route as
            // stored now: a change saved while this copy went up is kept, and stays marked
            // (locallyModifiedAt) for the next pass.
            if (ret.value != null) {
                uploadedCount++
                if (route.deletedAt == null) {
                    // Example: the route was read with updatedAt T1; if the user saves an edit
                    // during the upload, the stored copy has T2, so acceptedAt is set but
                    // locallyModifiedAt stays and the edit goes up next pass. If the route is no
                    // longer in the repository, nothing is saved.
                    repository.getRoute(route.routeId)?.let { stored ->
                        stored.acceptedAt = Date()
                        if (stored.updatedAt == route.updatedAt) stored.locallyModifiedAt = null
                        repository.saveRoute(stored)
                    }
                } else {
                    repository.permanentlyDeleteRoute(route)
                }
            }

            Analytics.logEventWithDetails(
                    AnalyticsEvent.SyncUpload,
                    error,
                    mapOf(
                            "item_id" to route.routeId,
                            "content_type" to "route"))
        }
        Timber.d("Finished route uploads: " + uploadedCount + "/" + size)
    }

    /**
     * Uploads all Tracks in Database pending sync.
     */
    private suspend fun uploadUnsyncedTracks() {
        val unsyncedTracks = (TrackRepository.instance
                ?: throw IllegalStateException("TrackRepository must be initialized")).unsyncedTracks()
        val size = unsyncedTracks.size
        val errors = ArrayList<ErrorResponse>()
        var uploadedCount = 0
        var failedCount = 0
        Timber.d("Starting track uploads: $size")

        val repository = TrackRepository.instance
                ?: throw IllegalStateException("TrackRepository must be initialized")
        for (track in unsyncedTracks) {
            // Read once and reused both to pick the request and to decide afterwards whether one
            // was sent.
            val hasSegs = track.hasRawSegments(context)
            // A track that the server never accepted and that has no raw segments can't go up, so
            // no request is sent; an accepted one goes up as an update, its deletion too.
            val errorResponse = if (track.acceptedAt == null && !hasSegs) {
                // Example: a never-accepted track without segments gets errorResponse null and
                // sent false; it is removed locally if deletedAt is set, otherwise left unchanged
                // and not counted as uploaded.
                null
            } else if (track.acceptedAt == null && hasSegs) {
                // New tracks go up together with their raw segments file.
                FootpathApiRepository.getInstance().uploadTrack(track, track.rawSegmentsFile(context)).error
            } else {
                FootpathApiRepository.getInstance().updateTrack(track).error
            }
            var error: Error? = null
            // Same order as for routes: deleted plus 4xx removes the track, accepted plus 404
            // resets acceptedAt, any other 4xx clears locallyModifiedAt, anything else only logs.
            if (errorResponse != null) {
                Analytics.logEventWithMessage(
                        AnalyticsEvent.SyncError,
                        errorResponse.error,
                        mapOf("type" to "track_upload_error"))
                errors.add(errorResponse)
                failedCount++
                if (track.deletedAt != null && errorResponse.code >= 400 && errorResponse.code < 500) {
                    repository.permanentlyDeleteTrack(track)
                } else if (track.acceptedAt != null && errorResponse.code == 404) {
                    track.acceptedAt = null
                    repository.saveTrack(track)
                } else if (errorResponse.code >= 400 && errorResponse.code < 500) {
                    track.locallyModifiedAt = null
                    repository.saveTrack(track)
                } else {
                    Timber.d("Error uploading track " + track.uuid + ' ' + errorResponse.error)
                }
                error = Error(errorResponse.error)
            }
            // On success, a track with deletedAt is deleted locally. Otherwise, if a request was
            // sent, acceptedAt is stamped so later passes send updates.
            val sent = track.acceptedAt != null || hasSegs
            // sent was computed from acceptedAt as read before the request, and nothing in this
            // loop has changed it on the success path.
            if (errorResponse == null) {
                if (sent) uploadedCount++
                if (track.deletedAt != null) {
                    repository.permanentlyDeleteTrack(track)
                } else if (sent) {
                    track.acceptedAt = Date()
                    track.locallyModifiedAt = null
                    repository.saveTrack(track)
                }
            }

            Analytics.logEventWithDetails(
                    AnalyticsEvent.SyncUpload,
                    error,
                    mapOf("item_id" to track.uuid, "content_type" to "track"))
        }
        Timber.d("Finished track uploads: " + uploadedCount + "/" + size)
    }

    val userCallback = UserSyncCallback(this)

    /**
     * Callable handler for route sync pages: applies one page, then either stores the new token,
     * fetches the next page, or logs a failure.
     */
    inner class RouteSyncCollector {
        /**
         * The stored routes token, read again for each page.
         */
        private val syncToken: String?
            get() = prefs.getString("fph_sync_token_routes", null)

        // Results are applied before the token check, so a page's items are stored even when it
        // carries no token; an error result has no value and applies nothing.
        suspend operator fun invoke(result: ApiResult<RouteSyncResponse, ErrorResponse>) {
            val (added, removed) = checkNotNull(RouteRepository.getInstance()) { "RouteRepository must be initialized" }
                .bulkProcessRouteSyncResults(result.value?.results.orEmpty())

            Timber.i("+$added/-$removed routes")

            val nextSyncToken = result.value?.nextSyncToken
            val nextPageToken = result.value?.nextPageToken

            // Example: page 1 has nextPageToken and no nextSyncToken, so page 2 is requested with
            // the stored token (unchanged, since it is only written here) and that page token;
            // page 2 has nextSyncToken, which is stored and ends the chain. A result with neither
            // token, such as an error, leaves the stored token as it was.
            if (nextSyncToken != null) {
                prefs.edit().putString("fph_sync_token_routes", nextSyncToken).apply()
            } else if (nextPageToken != null) {
                // Fetch and process the next page of results
                invoke(FootpathApiRepository.getInstance().syncRoutes(syncToken, nextPageToken))
            } else {
                Timber.i("Routes sync error ${result.error?.code}: ${result.error?.error}")
            }

            // Checked apart from the branch above, so an error reaches analytics whichever branch
            // ran.
            if (result.error != null) {
                Analytics.logEventWithMessage(Analytics.AnalyticsEvent.SyncError,
                        result.error?.error,
                        mapOf("type" to "sync_response_error"))
            }
        }
    }

    /**
     * One collector kept on the manager; syncRoutes calls it with the first page.
     */
    val routeSyncCollector = RouteSyncCollector()

    /**
     * Same paging and token handling as RouteSyncCollector, for tracks under their own preference
     * key.
     */
    inner class TrackSyncCollector {
        private val syncToken: String?
            get() = prefs.getString("fph_sync_token_tracks", null)

        suspend operator fun invoke(result: ApiResult<TrackSyncResponse, ErrorResponse>) {
            val (added, removed) = checkNotNull(TrackRepository.instance) { "TrackRepository must be initialized" }
                    .bulkProcessTrackSyncResults(result.value?.results.orEmpty())

            Timber.i("+$added/-$removed tracks")

            val nextSyncToken = result.value?.nextSyncToken
            val nextPageToken = result.value?.nextPageToken

            if (nextSyncToken != null) {
                prefs.edit().putString("fph_sync_token_tracks", nextSyncToken).apply()
            } else if (nextPageToken != null) {
                // Fetch and process the next page of results
                invoke(FootpathApiRepository.getInstance().syncTracks(syncToken, nextPageToken))
            } else {
                Timber.i("Tracks sync error ${result.error?.code}: ${result.error?.error}")
            }

            if (result.error != null) {
                Analytics.logEventWithMessage(Analytics.AnalyticsEvent.SyncError,
                        result.error?.error,
                        mapOf("type" to "sync_response_error"))
            }
        }
    }

    val trackSyncCollector = TrackSyncCollector()

    /**
     * Refreshes login with true passed to refreshLogin; a returned error is logged and reported,
     * and no sync is started.
     */
    private suspend fun startLogin() {
        val authError = (AuthManager.getInstance() ?: error("AuthManager must be initialized")).refreshLogin(true)

        authError?.let {
            Analytics.logEventWithMessage(
                Analytics.AnalyticsEvent.SyncError,
                it.error,
                mapOf("type" to "init_login_error")
            )
            Timber.d("Unable to login ${it.error}")
        }
    }

    /**
     * Refreshes login with false; only when no error comes back is startSync scheduled on the main
     * dispatcher.
     */
    private suspend fun syncLogin() {
        val authError = (AuthManager.getInstance() ?: error("AuthManager must be initialized")).refreshLogin(false)
        authError?.let {
            Analytics.logEventWithMessage(
                Analytics.AnalyticsEvent.SyncError,
                it.error,
                mapOf("type" to "sync_login_error")
            )
        }

        if (authError == null) {
            scope.launch(Dispatchers.Main) {
                startSync()
            }
        }
    }

    /**
     * Pass body that always uploads and downloads only on request. It clears syncing and reports
     * SyncComplete on every path. When syncPending was set, it restarts through startSync only if
     * hasChanges still finds unsynced items; syncing is cleared first so startSync's guard lets it
     * through.
     */
    private suspend fun syncBody(downloadAfterUpload: Boolean) {
        uploadChanges()
        if (downloadAfterUpload) {
            downloadChanges()
        }

        if (!syncPending) {
            syncing = false
            Analytics.logEvent(
                Analytics.AnalyticsEvent.SyncComplete,
                null
            )
            return
        }

        // Are there more changes?
        if (hasChanges()) {
            syncing = false
            scope.launch(Dispatchers.Main) {
                startSync()
            }
        } else {
            syncing = false
        }

        Analytics.logEvent(
            Analytics.AnalyticsEvent.SyncComplete,
            null
        )
    }

    /**
     * Applies one page of a list's routes and follows paging recursively. token is the list's
     * starting token and is reused unchanged for every page; only the final nextSyncToken is
     * written, to the list row. An error or a page with neither token leaves the list's token
     * unchanged.
     */
    private suspend fun syncListRoutesResult(
        list: List,
        token: String?,
        result: ApiResult<ListRouteSyncResponse, ErrorResponse>
    ) {
        val (inserts, deletes) = ListRouteRepository.instance?.bulkInsertListRouteSyncResults(
            list,
            result.value?.results ?: emptyList()
        ) ?: error("ListRouteRepository must be initialized")

        Timber.d("+$inserts/-$deletes list routes (${list.name})")

        when {
            result.value?.nextSyncToken != null -> {
                // The next sync token is written to the list's syncToken and the list is saved.
                list.apply {
                    syncToken = result.value?.nextSyncToken!!
                    (ListRepository.getInstance() ?: error("ListRepository must be initialized")).saveList(list)
                }
            }
            result.value?.nextPageToken != null -> {
                // Fetch the next page and process it the same way
                val resultPage = FootpathApiRepository.getInstance().syncListRoutes(
                    list.uuid, token, result.value?.nextPageToken!!
                )
                syncListRoutesResult(list, token, resultPage)
            }
            else -> {
                Timber.d("List route sync error ${result.error?.code}: ${result.error?.error} (${list.name})")
            }
        }
        result.error?.let {
            Analytics.logEventWithMessage(
                Analytics.AnalyticsEvent.SyncError,
                it.error,
                mapOf("type" to "list_route_response_error")
            )
        }
    }

    /**
     * Same paging as for list routes, but the final token goes into the caller's ObjectRef instead
     * of being saved here, so syncLists decides what to store.
     */
    private suspend fun syncListsResult(
        syncToken: Ref.ObjectRef<String?>,
        token: String?,
        result: ApiResult<ListSyncResponse, ErrorResponse>
    ) {
        val (inserts, deletes) = ListRepository.getInstance()?.bulkProcessListSyncResults(
            result.value?.results ?: emptyList()
        ) ?: error("ListRepository must be initialized")

        Timber.d("+$inserts/-$deletes lists")

        when {
            result.value?.nextSyncToken != null -> {
                syncToken.element = result.value?.nextSyncToken
            }
            result.value?.nextPageToken != null -> {
                // Fetch the next page and process it the same way
                val resultPage = FootpathApiRepository.getInstance().syncLists(
                    token, result.value?.nextPageToken!!
                )
                syncListsResult(syncToken, token, resultPage)
            }
            else -> {
                Timber.d("Lists sync error ${result.error?.code}: ${result.error?.error}")
            }
        }
        result.error?.let {
            Analytics.logEventWithMessage(
                Analytics.AnalyticsEvent.SyncError,
                it.error,
                mapOf("type" to "list_response_error")
            )
        }
    }

    /**
     * Shared manager; the instance holds the Context passed to initialize.
     */
    companion object {
        @SuppressLint("StaticFieldLeak")
        @JvmStatic
        var instance: SyncManager? = null
            private set

        /**
         * Each call builds a new manager and replaces instance. The route, track and list
         * repositories and AuthManager must exist first, or init throws IllegalStateException;
         * since init calls observeForever, this must run on the main thread.
         */
        fun initialize(context: Context) {
            instance = SyncManager(context)
        }
    }

    init {
        context = c
        LocalBroadcastManager.getInstance(c)
        // Application-context preferences hold the route, track and list sync tokens.
        prefs = PreferenceManager.getDefaultSharedPreferences(c.applicationContext)
        routeCount = (RouteRepository.getInstance()
                ?: throw IllegalStateException("RouteRepository must be initialized")).observeRouteCount()
        trackCount = (TrackRepository.instance
                ?: throw IllegalStateException("TrackRepository must be initialized")).getTrackCount()
        listCount = (ListRepository.getInstance()
                ?: throw IllegalStateException("ListRepository must be initialized")).getUnsyncedCountLiveData()
        (AuthManager.getInstance()
                ?: throw IllegalStateException("AuthManager must be initialized")).addListener(AuthStateHandler(this))
        // Attached last, after every field is set, because a LiveData that already has a value
        // delivers it at once and onCountChanged may then start a sync that reads prefs and the
        // flags.
        listCount.observeForever { count: Int -> onCountChanged(count) }
        routeCount.observeForever { count: Int -> onCountChanged(count) }
        trackCount.observeForever { count: Int -> onCountChanged(count) }
    }
}
