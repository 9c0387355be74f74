/*
 * Backs a paged list of saved routes: it combines paging flows from the route-list repository, a
 * selection set, and purchase-tier checks that decide which routes are locked. routeItems wraps
 * each stored entry as a row and adds one leading empty row. searchRoutes builds a separate flow
 * for each trimmed query and reuses it until setRefreshing(true) clears that cache. Every
 * selection change assigns a new HashSet to selectedRoutes rather than mutating the current one.
 * addRoutesToList and deleteSelectedRoutes write inside one database transaction and then clear
 * the selection.
 */
package com.pelnerix.footpath.routes

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import androidx.paging.PagingData
import androidx.paging.cachedIn
import androidx.paging.insertSeparators
import androidx.paging.map
import androidx.room.withTransaction
import com.pelnerix.footpath.database.AppDatabaseHolder
import com.pelnerix.footpath.database.ListRepository
import com.pelnerix.footpath.database.ListRouteRepository
import com.pelnerix.footpath.database.RouteRepository
import com.pelnerix.footpath.models.EliteTier
import com.pelnerix.footpath.models.List
import com.pelnerix.footpath.models.ListRoute
import com.pelnerix.footpath.models.Route
import com.pelnerix.footpath.store.PurchaseManager
import com.pelnerix.footpath.auth.AuthManager
import com.pelnerix.footpath.R
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import java.util.Date
import kotlin.math.max

class AllRoutesViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Read once at construction, so creating the view model throws if AuthManager has no instance
     * yet.
     */
    val userId: String? = (AuthManager.getInstance()
        ?: throw IllegalStateException("AuthManager must be initialized")).userId
    val refreshing = MutableLiveData(false)
    private var currentQuery: String = ""
    /**
     * The same limit is passed to observeRouteNames and shown in both the banner text and the
     * locked subtitle.
     */
    private val eliteRouteLimit = 5

    /**
     * Read through its value in getEliteBannerText and isRouteLocked; until it has a value, the
     * banner counts zero routes and no route is exempted by id.
     */
    val routeIds =
        (RouteRepository.getInstance()
            ?: throw IllegalStateException("RouteRepository must be initialized"))
            .observeRouteNames(eliteRouteLimit)

    /**
     * Membership uses ListRoute equality, so selecting an equal entry twice leaves one element.
     */
    val selectedRoutes = MutableLiveData<HashSet<ListRoute>>(HashSet())
    private val routeListFlow: Flow<PagingData<ListRoute>> =
        (ListRouteRepository.instance
            ?: throw IllegalStateException("ListRouteRepository must be initialized"))
            .getAllRoutes()

    /**
     * cachedIn comes after both maps, so the wrapped rows and the leading empty row are cached for
     * the life of viewModelScope.
     */
    val routeItems: Flow<PagingData<RouteListItem>> =
        routeListFlow.map { pagingData ->
            pagingData.map { listRoute -> RouteListItem.RouteItem(listRoute) }
        }
            .map { pagingData ->
                // Add an empty item at the start of the list
                pagingData.insertSeparators { before, _ ->
                    if (before == null) RouteListItem.EmptyItem()
                    else null
                }
            }
            .cachedIn(viewModelScope)

    private var searchResults: Flow<PagingData<RouteListItem>>? = null

    /**
     * Each new entry copies only routeId and route from a selected entry and points listId at the
     * target list's uuid.
     */
    fun addRoutesToList(list: List) {
        // Copy selected routes into new entries for the list
        val listRoutes = selectedRoutes.value!!.map { listRoute ->
            return@map ListRoute().apply {
                listId = list.uuid
                routeId = listRoute.routeId
                route = listRoute.route
            }
        }

        // Set uploaded at now
        list.locallyModifiedAt = Date()

        // Using coroutine scope to save list and routes
        viewModelScope.launch {
            (AppDatabaseHolder.instance
                ?: throw IllegalStateException("DatabaseManager must be initialized"))
                .database.withTransaction {
                    // Entries and the list are saved together; if any save throws, the transaction
                    // rolls back and the exception leaves the coroutine before the selection
                    // reset.
                    listRoutes.forEach {
                        (ListRouteRepository.instance
                            ?: throw IllegalStateException("ListRouteRepository must be initialized"))
                            .saveListRoute(it)
                    }

                    (ListRepository.getInstance()
                        ?: throw IllegalStateException("ListRepository must be initialized"))
                        .saveList(list)
                }

            // Deselect routes
            selectedRoutes.value = HashSet()
        }
    }

    /**
     * With nothing selected this returns the select prompt; with 3 selected, 3 is passed both to
     * choose the plural form and as its format argument.
     */
    fun getSelectionTitle(): String {
        return if (selectedRoutes.value!!.isEmpty()) {
            getContext().getString(R.string.route_list_context_bar_select)
        } else {
            val quantity = selectedRoutes.value!!.size
            getContext().resources.getQuantityString(
                R.plurals.plurals_routes,
                quantity,
                quantity,
            )
        }
    }

    fun clearSelection() {
        selectedRoutes.value = HashSet()
    }

    fun deleteSelectedRoutes() {
        // Captured before launching, so selection changes made while the coroutine waits do not
        // change which routes are deleted.
        val routes = selectedRoutes.value!!
        viewModelScope.launch {
            // Delete routes
            (AppDatabaseHolder.instance
                ?: throw IllegalStateException("DatabaseManager must be initialized"))
                .database.withTransaction {
                    routes.forEach {
                        // Entries with no loaded route are skipped, not deleted.
                        val route = it.route ?: return@forEach
                        (RouteRepository.getInstance()
                            ?: throw IllegalStateException("RouteRepository must be initialized"))
                            .softDeleteRoute(route)
                    }
                }

            // Deselect routes
            selectedRoutes.value = HashSet()
        }
    }

    fun deselectRoute(route: ListRoute) {
        val set = selectedRoutes.value!!.toHashSet()
        set.remove(route)
        selectedRoutes.value = set
    }

    fun getEliteBannerText(): String {
        // With limit 5 and 2 route ids, the banner is formatted with 3 and 5; with 7 ids, max
        // clamps the first value to 0.
        val numRoutesEliteVersion = routeIds.value?.size ?: 0
        val eliteTitleFormat =
            getContext().getString(R.string.route_list_elite_banner_title)
        return String.format(
            eliteTitleFormat,
            max(0, eliteRouteLimit - numRoutesEliteVersion),
            eliteRouteLimit,
        )
    }

    val emptyStateTitle: String
        get() = getContext().getString(R.string.route_list_empty_state_title)

    val emptyStateSubtitle: String
        get() = getContext().getString(R.string.route_list_empty_state_subtitle)

    fun getContext(): Context {
        return getApplication<Application>().applicationContext
    }

    @Suppress("RedundantIf")
    fun isRouteLocked(route: Route): Boolean {
        val eliteTier = (PurchaseManager.instance
            ?: throw IllegalStateException("PurchaseManager must be initialized"))
            .eliteTierForRoute(route)
        if (eliteTier >= EliteTier.Legacy) {
            return false
        }

        val eliteRouteIds = routeIds.value
        if (eliteRouteIds != null && eliteRouteIds.contains(route.routeId)) {
            return false
        }

        val eliteStartDate = (PurchaseManager.instance
            ?: throw IllegalStateException("PurchaseManager must be initialized"))
            .eliteStatus?.expiresAt
        if (eliteStartDate != null) {
            return route.createdAt.after(eliteStartDate)
        }

        return true
    }

    /**
     * Returns false rather than throwing when the set is null.
     */
    fun isRouteSelected(route: ListRoute): Boolean {
        return selectedRoutes.value?.contains(route) == true
    }

    fun getLockedSubtitle(): String {
        val lockedSubtitleFormat =
            getContext().getString(R.string.route_list_locked_alert_subtitle)
        return String.format(lockedSubtitleFormat, eliteRouteLimit)
    }

    /**
     * "  park " and "park" both trim to "park", so a second call returns the cached flow. The
     * first call with an empty query still builds a flow, because searchResults starts null.
     */
    fun searchRoutes(query: String): Flow<PagingData<RouteListItem>> {
        val trimmedQuery = query.trim()

        // Check if query changed
        if (trimmedQuery == currentQuery && searchResults != null) {
            return searchResults!!
        }

        // Cache current query
        currentQuery = trimmedQuery

        val newSearchResults = (ListRouteRepository.instance
            ?: throw IllegalStateException("ListRouteRepository must be initialized"))
            .searchRoutes(trimmedQuery)
            .map { it: PagingData<ListRoute> ->
                it.map<ListRoute, RouteListItem> { listRoute -> RouteListItem.RouteItem(listRoute) }
            }
            .cachedIn(viewModelScope)
        searchResults = newSearchResults
        return newSearchResults
    }

    fun selectRoute(route: ListRoute) {
        val set = selectedRoutes.value!!.toHashSet()
        set.add(route)
        selectedRoutes.value = set
    }

    /**
     * Resetting both fields makes the next searchRoutes call build a new flow, even for an
     * unchanged query.
     */
    fun setRefreshing(refreshing: Boolean) {
        // Purge search cache when refreshing
        if (refreshing) {
            currentQuery = ""
            searchResults = null
        }

        this.refreshing.value = refreshing
    }
}
