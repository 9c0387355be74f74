/*
 * Holds the state behind a screen that lists one list's routes. It loads ListRoute rows, sorts and
 * groups them into display items, and applies search, selection, reordering, hiding and deletion.
 * Rows flow from getRoutesFromDatabase into routes, buildDisplayItems turns routes into
 * displayedItems, and searchRoutes derives filteredItems from displayedItems. A route-count
 * LiveData observed forever triggers reloads, and onCleared removes that observer. Edits to sort
 * indexes and hidden flags stay in memory and set listModified until saveListIfModified writes
 * them and the list in one Room transaction.
 */
package com.pelnerix.footpath.routes

import android.app.Application
import android.content.Context
import android.location.Location
import android.view.View
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.viewModelScope
import androidx.room.withTransaction
import com.pelnerix.footpath.R
import com.pelnerix.footpath.analytics.Analytics
import com.pelnerix.footpath.api.secondsSince
import com.pelnerix.footpath.api.normalized
import com.pelnerix.footpath.database.AppDatabaseHolder
import com.pelnerix.footpath.database.ListRepository
import com.pelnerix.footpath.database.ListRouteRepository
import com.pelnerix.footpath.database.RouteRepository
import com.pelnerix.footpath.models.List
import com.pelnerix.footpath.models.ListRoute
import com.pelnerix.footpath.models.TrackSortField
import com.mapbox.geojson.Point
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import timber.log.Timber
import java.util.Date

/**
 * Shows the routes of one list. The uuids "nearby" and "offline" load from their own queries
 * instead of the list's own routes. While list.isBuiltIn is true, list-level database writes are
 * skipped.
 */
class RouteListViewModel(
    val list: List,
    private val location: Location?,
    application: Application
) : AndroidViewModel(application) {

    // Loading Spinner
    val loading = MutableLiveData(false)

    /**
     * Set by hideSelectedRoutes, moveRoute and resetSort, and cleared only after
     * saveListIfModified's transaction completes, so unsaved in-memory edits are tracked across
     * several actions.
     */
    var listModified = false

    // Loading Routes
    private var loaded = false

    // Search
    private var searchQuery: String = ""

    // Selection
    val selectedRoutes = MutableLiveData(HashSet<ListRoute>())

    // Reloads the routes whenever the route count of the list changes
    private val routeCount: LiveData<Int> =
        checkNotNull(ListRouteRepository.instance) { "ListRouteRepository must be initialized" }
            .getRouteCountForList(list.uuid)
    /**
     * Each emission of the count runs loadRoutes, and that call cancels any load still pending, so
     * emissions that come close together end in a single reload.
     */
    private val routeCountObserver: Observer<Int> = Observer { loadRoutes() }

    // ListRoutes (Source of Truth)
    private var routes: kotlin.collections.List<ListRoute> = emptyList()

    // RouteListItems (Displayed on Screen)
    val displayedItems = MutableLiveData<kotlin.collections.List<RouteListItem>>(emptyList())
    /**
     * Gets only RouteItem entries, from resetSearch or searchRoutes, so it never holds the leading
     * EmptyItem or the hidden-section header.
     */
    val filteredItems = MutableLiveData<kotlin.collections.List<RouteListItem>>(emptyList())

    /**
     * The pending load coroutine, kept so that a newer loadRoutes call can cancel it before it
     * replaces routes.
     */
    private var savingJob: Job? = null

    init {
        // The observer is registered before the first load, so a count change that arrives during
        // startup also reaches loadRoutes.
        routeCount.observeForever(routeCountObserver)
        loadRoutes()
    }

    private fun loadRoutes() {
        savingJob?.cancel()

        savingJob = viewModelScope.launch {
            // Only reloads after the first one wait 200 ms, and a new call cancels the waiting
            // job. Example: three count changes 50 ms apart end in one load, 200 ms after the last
            // change.
            if (loaded) delay(200)

            Timber.d("Loading routes")

            // Replaces routes with freshly loaded objects, which drops any unsaved sortIndex or
            // isHidden edits made on the old objects.
            routes = getRoutesFromDatabase()
            displayedItems.value = buildDisplayItems()

            Timber.d("Loaded ${routes.size} routes")

            savingJob = null
            // loaded turns on the reload delay and lets emptyStateVisibility show the empty state.
            loaded = true
        }
    }

    private fun resetSearch() {
        searchQuery = ""
        // Copies displayedItems without the EmptyItem and the header. The result is null if
        // displayedItems holds null.
        filteredItems.value = displayedItems.value?.filterIsInstance<RouteListItem.RouteItem>()
    }

    private suspend fun getRoutesFromDatabase(): kotlin.collections.List<ListRoute> = when (list.uuid) {
        "nearby" -> {
            // Without a location, the nearby query is centred on longitude 0, latitude 0.
            val point = Point.fromLngLat(
                location?.longitude ?: 0.0,
                location?.latitude ?: 0.0
            )
            checkNotNull(ListRouteRepository.instance) { "ListRouteRepository must be initialized" }
                .getNearbyRoutes(point)
        }

        "offline" -> {
            checkNotNull(ListRouteRepository.instance) { "ListRouteRepository must be initialized" }
                .getOfflineRoutes()
        }

        else -> {
            checkNotNull(ListRouteRepository.instance) { "ListRouteRepository must be initialized" }
                .getListRoutes(list.uuid)
        }
    }

    fun hideSelectedRoutes() {
        val selectedIds = selectedRoutes.value!!.map { it.routeId }
        Timber.d("Should hide routes $selectedIds")

        // The rows may still hold the objects of an earlier load: the hide goes to the list's own.
        val selected = routes.filter { route -> selectedRoutes.value!!.any { it == route } }
        // Hiding works as a toggle. If any selected route is visible, all of them are hidden, and
        // they are unhidden only when all are already hidden. Example: one hidden and one visible
        // means both become hidden. With an empty selection all() is true, so hide is false and
        // nothing changes.
        val hide = !selected.all { it.isHidden }
        // Only the objects in memory change here. The database sees the change only when
        // saveListIfModified runs.
        selected.forEach { it.isHidden = hide }

        // Update the displayed items list
        displayedItems.value = buildDisplayItems()

        listModified = true
    }

    /**
     * Membership relies on ListRoute's equals and hashCode, the same rule hideSelectedRoutes uses
     * to match rows.
     */
    fun isSelected(route: ListRoute): Boolean =
        selectedRoutes.value?.contains(route) ?: false

    fun moveRoute(fromIndex: Int, toIndex: Int) {
        val items = displayedItems.value ?: return

        // The indexes are positions in displayedItems, where index 0 is the EmptyItem and the
        // header may sit among the rows. Dragging anything other than a route does nothing.
        val movedItem = items[fromIndex] as? RouteListItem.RouteItem ?: return

        // Determine adjacent items from the affected range
        val (beforeSlice, afterSlice) = if (fromIndex < toIndex) {
            items.slice(0..toIndex) to items.slice((toIndex + 1) until items.size)
        } else {
            items.slice(0 until toIndex) to items.slice(toIndex until items.size)
        }

        val beforeItem = beforeSlice.filterIsInstance<RouteListItem.RouteItem>().lastOrNull()
        val afterItem = afterSlice.filterIsInstance<RouteListItem.RouteItem>().firstOrNull()

        // Calculate new sort index
        when {
            beforeItem != null && afterItem != null -> {
                // The Custom sort orders by sortIndex descending, so the midpoint falls between
                // the two neighbours. Example: neighbours at 100 and 90 give 95.
                movedItem.route.sortIndex = (beforeItem.route.sortIndex + afterItem.route.sortIndex) / 2
            }
            afterItem != null -> {
                // With no route above it, the item gets the current time in seconds. That is
                // larger than older indexes, so it sorts first.
                movedItem.route.sortIndex = Date().time.toDouble() / 1000
            }
            beforeItem != null -> {
                // Subtracting 10 places it below the last route. Example: a last index of 500
                // gives 490.
                movedItem.route.sortIndex = beforeItem.route.sortIndex - 10
            }
        }

        val newItems = items.toMutableList()
        // Removing and then inserting at toIndex gives the same final positions that the neighbour
        // slices above assumed.
        newItems.add(toIndex, newItems.removeAt(fromIndex))
        displayedItems.value = newItems.toList()

        listModified = true

        val beforeLabel = beforeItem?.route?.route?.name ?: "Start"
        val afterLabel = afterItem?.route?.route?.name ?: "End"
        Timber.d("moving from $fromIndex to $toIndex: ${movedItem.route.route?.name} between $beforeLabel and $afterLabel")
    }

    /**
     * When list.isBuiltIn is true, nothing is removed and only the selection is cleared.
     */
    fun removeSelectedRoutes() {
        // Captures the current set. Selection changes always install a new set, so the set
        // captured here is not altered during the coroutine.
        val routesToDelete = selectedRoutes.value!!

        viewModelScope.launch {
            if (!list.isBuiltIn) {
                val db = checkNotNull(AppDatabaseHolder.instance) { "DatabaseManager must be initialized" }.database
                // The soft deletes and the list timestamp commit together. On-screen rows are not
                // edited here and change only when routeCount emits.
                db.withTransaction {
                    // Soft delete list-route associations
                    for (route in routesToDelete) {
                        checkNotNull(ListRouteRepository.instance) { "ListRouteRepository must be initialized" }
                            .softDeleteListRoute(route)
                    }

                    // Update list timestamp
                    list.locallyModifiedAt = Date()
                    checkNotNull(ListRepository.getInstance()) { "ListRepository must be initialized" }
                        .saveList(list)
                }
            }

            // Clear selection
            selectedRoutes.value = HashSet()
        }
    }

    fun resetSort() {
        if (list.isBuiltIn) return

        // No need to reset if already custom
        if (list.sortMode == TrackSortField.Custom) return

        // Freezes the order now on screen as Custom indexes, hidden routes included. The order
        // stays the same, so displayedItems is not rebuilt.
        val currentItems = displayedItems.value ?: return
        val itemsToUpdate = currentItems
            .mapNotNull { (it as? RouteListItem.RouteItem)?.route }

        Timber.d("resetting sort")
        var lastDate = Date()
        itemsToUpdate.forEachIndexed { index, listRoute ->
            listRoute.sortIndex = lastDate.time.toDouble() / 1000 - index * 10
            Timber.d("${listRoute.route?.name} ${listRoute.sortIndex}")
        }

        // The new sortMode reaches the database only through the saveList call in
        // saveListIfModified.
        list.sortMode = TrackSortField.Custom
        listModified = true
    }

    fun saveListIfModified() {
        // For built-in lists nothing is saved, and listModified stays true.
        if (!listModified || list.isBuiltIn) return

        // Every loaded route is saved, not only the ones that changed. The reference is taken now,
        // so a reload that starts later does not change what is written.
        val itemsToUpdate = routes

        Timber.d("Saving list")
        viewModelScope.launch {
            val db = checkNotNull(AppDatabaseHolder.instance) { "DatabaseManager must be initialized" }.database
            db.withTransaction {
                for (listRoute in itemsToUpdate) {
                    checkNotNull(ListRouteRepository.instance) { "ListRouteRepository must be initialized" }
                        .saveListRoute(listRoute)
                    Timber.d("Route ${listRoute.route?.name} ${listRoute.sortIndex}")
                }

                list.locallyModifiedAt = Date()
                checkNotNull(ListRepository.getInstance()) { "ListRepository must be initialized" }
                    .saveList(list)
            }

            // This line is not reached if the transaction throws, so the flag stays set.
            listModified = false
        }
    }

    fun searchRoutes(text: String) {
        // The query is trimmed and passed through normalized. Route names get the same normalized
        // call before matching, but locality does not.
        val sanitizedText = text.trim().normalized()
        if (sanitizedText.isEmpty()) {
            resetSearch()
            return
        }

        // Skips a repeated identical query. After resetSearch, searchQuery is empty again, so the
        // same text runs once more.
        if (sanitizedText == searchQuery) return
        searchQuery = sanitizedText

        viewModelScope.launch {
            // Each keystroke starts a coroutine, and only the one whose text still matches
            // searchQuery after 100 ms writes results. Example: typing "ri" and then "rid" within
            // 100 ms drops the "ri" pass.
            delay(100)

            // Check if we're still searching for the same query
            // Otherwise just drop this query and let the other one go
            if (searchQuery != sanitizedText) return@launch

            // A route matches when its normalized name or its locality contains the query,
            // ignoring case. Non-route items never match.
            filteredItems.value = displayedItems.value?.filter { item ->
                if (item !is RouteListItem.RouteItem) return@filter false
                val route = item.route
                val routeName = route.route?.name?.normalized()
                if (routeName?.contains(sanitizedText, ignoreCase = true) == true) {
                    return@filter true
                }
                if (route.route?.place?.locality?.contains(sanitizedText, ignoreCase = true) == true) {
                    return@filter true
                }
                false
            }

            Timber.d("Searching for '$sanitizedText': ${filteredItems.value!!.size}/${displayedItems.value!!.size}")
        }
    }

    fun selectRoute(route: ListRoute) {
        // Copies into a new set so that observers get a new value. Adding a route that is already
        // selected leaves the contents unchanged.
        val selected = HashSet(selectedRoutes.value!!)
        selected.add(route)
        selectedRoutes.value = selected
    }

    fun setRefreshing(refreshing: Boolean) {
        if (refreshing) {
            // Starting a refresh clears the search, and filteredItems becomes every displayed
            // route.
            resetSearch()
        }
        loading.value = refreshing
    }

    fun setSort(sort: TrackSortField) {
        list.sortMode = sort
        if (!list.isBuiltIn) {
            // The save runs on the IO dispatcher while the display is rebuilt at once from the
            // sortMode already set. Built-in lists keep the mode only in memory.
            viewModelScope.launch(Dispatchers.IO) {
                list.locallyModifiedAt = Date()
                checkNotNull(ListRepository.getInstance()) { "ListRepository must be initialized" }
                    .saveList(list)
            }
        }
        displayedItems.value = buildDisplayItems()
    }

    override fun onCleared() {
        // Without this, the forever observer would go on calling into this ViewModel after it is
        // cleared.
        routeCount.removeObserver(routeCountObserver)
    }

    fun addRoutesToList(targetList: List) {
        val listRoutes = ArrayList<ListRoute>()
        for (selectedRoute in selectedRoutes.value!!) {
            // Builds a new association for each selected route. It copies only the target uuid,
            // routeId and route, so the other fields keep ListRoute's defaults.
            val listRoute = ListRoute()
            listRoute.listId = targetList.uuid
            listRoute.routeId = selectedRoute.routeId
            listRoute.route = selectedRoute.route
            listRoutes.add(listRoute)
        }

        targetList.locallyModifiedAt = Date()
        viewModelScope.launch {
            val db = checkNotNull(AppDatabaseHolder.instance) { "DatabaseManager must be initialized" }.database
            db.withTransaction {
                for (listRoute in listRoutes) {
                    checkNotNull(ListRouteRepository.instance) { "ListRouteRepository must be initialized" }
                        .saveListRoute(listRoute)
                }

                checkNotNull(ListRepository.getInstance()) { "ListRepository must be initialized" }
                    .saveList(targetList)
            }

            selectedRoutes.value = HashSet()
        }
    }

    // Helper properties
    val contextMenu: Int
        get() = if (list.isBuiltIn) {
            // Built-in lists get their own context menu.
            R.menu.context_menu_default_list
        } else {
            R.menu.context_menu_route_list
        }

    val selectionTitle: String
        get() {
            return if (selectedRoutes.value!!.isEmpty()) {
                context.getString(R.string.route_list_context_bar_select)
            } else {
                val count = selectedRoutes.value!!.size
                // Passes count both to pick the plural form and to format it.
                context.resources.getQuantityString(R.plurals.plurals_routes, count, count)
            }
        }

    fun clearSelection() {
        selectedRoutes.value = HashSet()
    }

    /**
     * Unlike removeSelectedRoutes, this soft-deletes the underlying routes themselves, and it does
     * so for built-in lists too.
     */
    fun deleteSelectedRoutes() {
        val routes = selectedRoutes.value!!

        viewModelScope.launch {
            checkNotNull(AppDatabaseHolder.instance) { "DatabaseManager must be initialized" }.database.withTransaction {
                for (route in routes) {
                    // A built-in list keeps its associations, but the route itself is still
                    // soft-deleted below.
                    if (!list.isBuiltIn) {
                        checkNotNull(ListRouteRepository.instance) { "ListRouteRepository must be initialized" }
                            .softDeleteListRoute(route)
                    }

                    // Rows without a nested route skip the analytics event and the route delete,
                    // though a non-built-in list has already soft-deleted their association.
                    val nestedRoute = route.route ?: continue

                    val eventName = Analytics.AnalyticsEvent.RouteDelete
                    val now = Date()
                    // The elapsed values come from secondsSince, measured from the route's
                    // createdAt and updatedAt.
                    val secondsSinceCreation = now.secondsSince(nestedRoute.createdAt)
                    val secondsSinceUpdate = now.secondsSince(nestedRoute.updatedAt)
                    val eventData = mapOf<String, Any>(
                        "time_since_creation" to secondsSinceCreation,
                        "time_since_update" to secondsSinceUpdate
                    )
                    // One event is logged per route, inside the transaction and before that
                    // route's soft delete.
                    Analytics.logEvent(eventName, eventData)

                    checkNotNull(RouteRepository.getInstance()) { "RouteRepository must be initialized" }
                        .softDeleteRoute(nestedRoute)
                }

                if (!list.isBuiltIn) {
                    // Only a list that is not built in gets a new timestamp and a save.
                    list.locallyModifiedAt = Date()
                    checkNotNull(ListRepository.getInstance()) { "ListRepository must be initialized" }
                        .saveList(list)
                }
            }

            selectedRoutes.value = HashSet()
        }
    }

    fun deselectRoute(route: ListRoute) {
        val selected = HashSet(selectedRoutes.value!!)
        selected.remove(route)
        selectedRoutes.value = selected
    }

    val emptyStateSubtitle: String
        get() = if (list.uuid == "nearby") {
            context.getString(R.string.route_list_empty_state_subtitle_nearby)
        } else if (list.uuid == "offline") {
            context.getString(R.string.route_list_empty_state_subtitle_offline)
        } else {
            context.getString(R.string.route_list_empty_state_subtitle)
        }

    val emptyStateTitle: String
        get() = if (list.uuid == "nearby") {
            context.getString(R.string.route_list_empty_state_title_nearby)
        } else if (list.uuid == "offline") {
            context.getString(R.string.route_list_empty_state_title_offline)
        } else {
            context.getString(R.string.route_list_empty_state_title)
        }

    val emptyStateVisibility: Int
        get() = if (!loaded) {
            View.GONE
        } else if (routes.isEmpty()) {
            View.VISIBLE
        } else {
            View.GONE
        }

    val context: Context
        get() = getApplication<Application>().applicationContext

    // Helper class for sorting routes
    // 0: name, 1: highest point, 2: recently updated, 3: color, 4: custom order
    private class RouteSortComparator(private val compareType: Int) : java.util.Comparator<RouteListItem> {
        /**
         * Both items are cast to RouteItem, so only lists of routes can be sorted.
         * buildDisplayItems sorts before it adds the EmptyItem and the header. compareValues
         * places nulls first.
         */
        override fun compare(o1: RouteListItem, o2: RouteListItem): Int {
            val route1 = (o1 as RouteListItem.RouteItem).route
            val route2 = (o2 as RouteListItem.RouteItem).route

            return when (compareType) {
                0 -> compareValues(route1.route?.name, route2.route?.name)
                // Case 1 compares elevationStats.distance.
                1 -> compareValues(
                    route1.route?.elevationStats?.distance,
                    route2.route?.elevationStats?.distance
                )

                3 -> compareValues(route1.colorId, route2.colorId)
                // Case 2 compares the ListRoute createdAt with its arguments swapped, so the
                // newest comes first.
                2 -> compareValues(route2.createdAt, route1.createdAt)
                // Descending by sortIndex, which moveRoute and resetSort depend on.
                4 -> compareValues(route2.sortIndex, route1.sortIndex)
                else -> throw NullPointerException()
            }
        }
    }

    private fun buildDisplayItems(): kotlin.collections.List<RouteListItem> {
        // Sort the routes
        var sortedRoutes = routes.map { RouteListItem.RouteItem(it) }
        // Maps Name to 0, Color to 3, Date to 2, Custom to 4 and Distance to 1.
        sortedRoutes = when (list.sortMode) {
            TrackSortField.Name ->
                sortedRoutes.sortedWith(RouteSortComparator(0))

            TrackSortField.Color ->
                sortedRoutes.sortedWith(RouteSortComparator(3))

            TrackSortField.Date ->
                sortedRoutes.sortedWith(
                    RouteSortComparator(2),
                )

            TrackSortField.Custom ->
                sortedRoutes.sortedWith(RouteSortComparator(4))

            TrackSortField.Distance -> sortedRoutes.sortedWith(
                RouteSortComparator(1)
            )
        }

        // Build display items
        val items = mutableListOf<RouteListItem>()

        // The EmptyItem always sits at index 0, so route positions in displayedItems start at 1.
        items.add(RouteListItem.EmptyItem())

        // sortedWith is stable, so splitting by isHidden keeps the sorted order inside each group.
        // Example: with B, A (hidden), C sorted, the result is [Empty, B, C, header, A].
        val nonHidden = sortedRoutes.filter { !(it as RouteListItem.RouteItem).route.isHidden }
        val hidden = sortedRoutes.filter { (it as RouteListItem.RouteItem).route.isHidden }

        if (nonHidden.isNotEmpty()) {
            items.addAll(nonHidden)
        }

        if (hidden.isNotEmpty()) {
            items.add(
                RouteListItem.SectionHeader(context.getString(R.string.route_list_section_header_hidden)),
            )
            items.addAll(hidden)
        }

        return items
    }
}
