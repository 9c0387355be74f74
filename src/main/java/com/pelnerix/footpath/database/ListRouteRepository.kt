/*
 * Reads and writes routes and their list memberships through the Room route and list-route DAOs
 * taken from AppDatabaseHolder when the repository is built, so the holder must be set before
 * construction. Reads come back as LiveData counts, paged flows or one-shot lists. Route rows that
 * are not tied to a real list are wrapped in ListRoute objects tagged "all", "nearby" or
 * "offline". Writes and one-shot reads switch to the IO dispatcher, and sync results are applied
 * inside one database transaction.
 */
package com.pelnerix.footpath.database

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.map
import androidx.room.withTransaction
import com.pelnerix.footpath.api.toDatabaseListRoute
import com.pelnerix.footpath.api.toDatabaseRoute
import com.pelnerix.footpath.auth.AuthManager
import com.pelnerix.footpath.models.List
import com.pelnerix.footpath.models.ListRoute
import com.pelnerix.footpath.offline.OfflineManager
import com.mapbox.geojson.Point
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import java.util.Date

class ListRouteRepository(context: Context) {

    private val listRouteDao: ListRouteDao
    private val routeDao: RouteDao

    /**
     * Both DAOs come from the same database, and the constructor throws IllegalStateException if
     * AppDatabaseHolder has no instance.
     */
    init {
        routeDao = (AppDatabaseHolder.instance
            ?: throw IllegalStateException("DatabaseManager must be initialized")).database.routeDao
        listRouteDao = (AppDatabaseHolder.instance
            ?: throw IllegalStateException("DatabaseManager must be initialized")).database.listRouteDao
    }

    fun getRouteCountForList(listId: String): LiveData<Int> {
        return listRouteDao.getCountForList(listId)
    }

    fun getRouteCount(): LiveData<Int> {
        return listRouteDao.getCount()
    }

    fun getAllRoutes(): Flow<PagingData<ListRoute>> {
        // The user id is read inside the factory lambda, so it is looked up each time the pager
        // builds a new paging source, not once when this method is called. Pages hold 20 rows and
        // have no placeholders.
        val pagedListFlow = Pager(PagingConfig(pageSize = 20, enablePlaceholders = false)) {
            routeDao.searchRoutesPaged(
                (AuthManager.instance
                    ?: throw IllegalStateException("AuthManager must be initialized")).userId
            )
        }.flow


        // Only the items inside each PagingData are converted, so paging state is kept while every
        // route becomes a ListRoute under the "all" list id.
        return pagedListFlow.map { routePagedList ->
            routePagedList.map { route ->
                ListRoute().apply {
                    this.listId = "all"
                    this.routeId = route.id
                    this.route = route.toRoute()
                }
            }
        }
    }

    /**
     * Returns (inserted, updated). Every link is first re-pointed at list.uuid. A deleted route
     * removes its link row; otherwise the route is written. A deleted link is removed and counted
     * as updated, and any other link is inserted. For example, three links with one deletedAt set
     * give (2, 1). An exception rolls back the whole batch.
     */
    suspend fun bulkInsertListRouteSyncResults(
        list: List,
        listRoutes: kotlin.collections.List<ListRoute>
    ): Pair<Int, Int> {
        var inserted = 0
        var updated = 0
        withContext(Dispatchers.IO) {
            val dbm = AppDatabaseHolder.instance
                ?: throw IllegalStateException("DatabaseManager must be initialized")
            dbm.database.withTransaction {
                listRoutes.forEach { listRoute ->
                    listRoute.listId = list.uuid
                    val route = listRoute.route
                    val dbListRoute = listRoute.toDatabaseListRoute()
                    if (route?.deletedAt != null) {
                        listRouteDao.delete(dbListRoute)
                    } else route?.let {
                        routeDao.insertRoutes(arrayOf(route.toDatabaseRoute()))
                    }
                    if (listRoute.deletedAt != null) {
                        listRouteDao.delete(dbListRoute)
                        updated++
                    } else {
                        listRouteDao.insertAll(arrayOf(dbListRoute))
                        inserted++
                    }
                }
            }
        }
        return inserted to updated
    }

    fun searchRoutes(text: String): Flow<PagingData<ListRoute>> {
        // Wraps the text in asterisks before it reaches the DAO, so "lake" is passed as "*lake*".
        val query = "*$text*"

        val pagedListFlow = Pager(PagingConfig(pageSize = 20, enablePlaceholders = false)) {
            routeDao.searchRoutesPagedByArea(
                query,
                (AuthManager.instance
                    ?: throw IllegalStateException("AuthManager must be initialized")).userId
            )
        }.flow

        return pagedListFlow.map { routePagedList ->
            routePagedList.map { route ->
                ListRoute().apply {
                    this.listId = "all"
                    this.routeId = route.id
                    this.route = route.toRoute()
                }
            }
        }
    }

    /**
     * The return type is inferred from the DAO rows mapped through toListRoute.
     */
    suspend fun getListRoutes(listId: String) = withContext(Dispatchers.IO) {
        listRouteDao.getRoutesWithColor(listId).map { it.toListRoute() }
    }

    suspend fun getNearbyRoutes(point: Point): kotlin.collections.List<ListRoute> {
        return withContext(Dispatchers.IO) {
            // Latitude comes before longitude here, which is the reverse of how a GeoJSON Point
            // stores them. The 0.05 is passed to the DAO unchanged.
            val routes = routeDao.getRoutesNear(
                point.latitude(),
                point.longitude(),
                0.05
            )
            routes.map { route ->
                ListRoute().apply {
                    this.listId = "nearby"
                    this.routeId = route.id
                    this.route = route.toRoute()
                }
            }
        }
    }

    suspend fun getOfflineRoutes(): kotlin.collections.List<ListRoute> {
        // The lookup happens before the dispatcher switch, so a missing OfflineManager throws on
        // the caller's thread.
        val om =
            OfflineManager.instance ?: throw IllegalStateException("OfflineManager must be initialized")
        return withContext(Dispatchers.IO) {
            // Only routes whose ids OfflineManager currently lists are loaded, and each is tagged
            // "offline".
            val routes = routeDao.getRoutesByIds(om.routeIds)
            routes.map {
                ListRoute().apply {
                    this.listId = "offline"
                    this.routeId = it.id
                    this.route = it.toRoute()
                }
            }
        }
    }

    suspend fun saveListRoute(route: ListRoute) {
        // The caller's object is changed in place, so its new updatedAt is also visible to the
        // caller.
        route.updatedAt = Date()
        withContext(Dispatchers.IO) {
            listRouteDao.insertAll(arrayOf(route.toDatabaseListRoute()))
        }
    }

    suspend fun softDeleteListRoute(route: ListRoute) {
        // The row is kept with deletedAt set instead of being removed. Hard deletes happen only in
        // bulkInsertListRouteSyncResults.
        route.updatedAt = Date()
        route.deletedAt = Date()
        withContext(Dispatchers.IO) {
            listRouteDao.insertAll(arrayOf(route.toDatabaseListRoute()))
        }
    }

    /**
     * Holds one shared instance that callers set themselves. Nothing creates it here, so
     * getInstance can return null.
     */
    companion object {
        @JvmField
        var instance: ListRouteRepository? = null

        fun getInstance(): ListRouteRepository? = instance

        fun setInstance(repository: ListRouteRepository?) {
            instance = repository
        }
    }


}
