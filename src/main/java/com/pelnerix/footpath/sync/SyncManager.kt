package com.pelnerix.footpath.sync

import com.pelnerix.footpath.analytics.Analytics
import com.pelnerix.footpath.api.ApiResult
import com.pelnerix.footpath.api.FootpathApiRepository
import com.pelnerix.footpath.api.responses.ErrorResponse
import com.pelnerix.footpath.api.responses.ListRouteSyncResponse
import com.pelnerix.footpath.api.responses.ListSyncResponse
import com.pelnerix.footpath.auth.AuthManager
import com.pelnerix.footpath.database.ListRepository
import com.pelnerix.footpath.database.ListRouteRepository
import com.pelnerix.footpath.models.List
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

class SyncManager {
    private var syncPending = false

    private suspend fun clearSyncState() {
        (ListRepository.getInstance() ?: error("ListRepository must be initialized")).resetSyncTokens()
    }

    private suspend fun startLogin() {
        val authError = (AuthManager.getInstance() ?: error("AuthManager must be initialized")).refreshLogin(true)

        authError?.let {
            Analytics.logEvent(
                Analytics.AnalyticsEvent.SyncError,
                it.error,
                mapOf("type" to "init_login_error")
            )
            l.a.a.a("Unable to login ${it.error}")
        }
    }

    private suspend fun syncLogin() {
        val authError = (AuthManager.getInstance() ?: error("AuthManager must be initialized")).refreshLogin(false)
        authError?.let {
            Analytics.logEvent(
                Analytics.AnalyticsEvent.SyncError,
                it.error,
                mapOf("type" to "sync_login_error")
            )
        }

        // Sync is only started once the login refresh returns no error.
        if (authError == null) {
            scope.launch(Dispatchers.Main) {
                startSync()
            }
        }
    }

    private suspend fun syncBody(downloadAfterUpload: Boolean) {
        uploadChanges()
        if (downloadAfterUpload) {
            downloadChanges()
        }

        // When nothing is pending, hasChanges is not checked and no further sync is launched.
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
            // syncing is cleared before the next run is launched.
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

    private suspend fun syncListRoutesResult(
        list: List,
        token: String,
        result: ApiResult<ListRouteSyncResponse, ErrorResponse>
    ) {
        // With an error result the bulk insert still runs on an empty list, giving zero counts.
        val (inserts, deletes) = ListRouteRepository.getInstance()?.bulkInsertListRouteSyncResults(
            list,
            result.value?.results ?: emptyList()
        ) ?: error("ListRouteRepository must be initialized")

        l.a.a.a("+$inserts/-$deletes list routes (${list.name})")

        when {
            result.value?.nextSyncToken != null -> {
                // The next sync token is written to the list's description and the list is saved.
                list.apply {
                    description = result.value?.nextSyncToken!!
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
                l.a.a.a("List route sync error ${result.error?.code}: ${result.error?.error} (${list.name})")
            }
        }
        // Runs after the when, so errors are reported whatever branch was taken.
        result.error?.let {
            Analytics.logEvent(
                Analytics.AnalyticsEvent.SyncError,
                it.error,
                mapOf("type" to "list_route_response_error")
            )
        }
    }

    /**
     * syncToken is a Ref so a token found on a later page, deep in the recursion, reaches the
     * caller; it is left untouched if no page carries one.
     */
    private suspend fun syncListsResult(
        syncToken: Ref.ObjectRef<String?>,
        token: String,
        result: ApiResult<ListSyncResponse, ErrorResponse>
    ) {
        // An error response has no value, so an empty list is processed and the counts are still
        // logged.
        val (inserts, deletes) = ListRepository.getInstance()?.bulkProcessListSyncResults(
            result.value?.results ?: emptyList()
        ) ?: error("ListRepository must be initialized")

        l.a.a.a("+$inserts/-$deletes lists")

        // A sync token ends paging and wins over a page token; with neither, as on an error,
        // nothing more is fetched.
        when {
            result.value?.nextSyncToken != null -> {
                syncToken.element = result.value?.nextSyncToken
            }
            result.value?.nextPageToken != null -> {
                // Fetch the next page and process it the same way
                val resultPage = FootpathApiRepository.getInstance().syncLists(
                    token, result.value?.nextPageToken!!
                )
                // Each page is stored before the next is requested, so pages are processed in
                // order.
                syncListsResult(syncToken, token, resultPage)
            }
            else -> {
                l.a.a.a("Lists sync error ${result.error?.code}: ${result.error?.error}")
            }
        }
        result.error?.let {
            Analytics.logEvent(
                Analytics.AnalyticsEvent.SyncError,
                it.error,
                mapOf("type" to "list_response_error")
            )
        }
    }

}
