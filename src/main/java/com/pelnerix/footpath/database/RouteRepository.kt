/*
 * Keeps routes in the local Room database for the rest of the app. Each public method converts
 * between Route models and database rows and moves DAO work onto the IO dispatcher. The delete
 * paths also remove the route's trip and its offline regions. The one instance is created through
 * initialize, which needs AppDatabaseHolder set up first. Several methods also need OfflineManager
 * or AuthManager. After a write, the passed Route object itself is updated, so callers see isSaved
 * and timestamp changes without reloading.
 */
package com.pelnerix.footpath.database

import android.annotation.SuppressLint
import android.content.Context
import androidx.lifecycle.LiveData
import androidx.room.withTransaction
import com.pelnerix.footpath.api.toDatabaseRoute
import com.pelnerix.footpath.directions.removeTrip
import com.pelnerix.footpath.models.Route
import com.pelnerix.footpath.offline.OfflineManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Date

class RouteRepository private constructor(private val appContext: Context) {
    // Route access
    private val routeDao: RouteDao

    init {
        // The DAO is taken once here, so the database holder must already exist when initialize
        // runs; otherwise construction throws and no instance is stored.
        val dbManager = AppDatabaseHolder.getInstance() ?: throw IllegalStateException("DatabaseManager must be initialized")
        this.routeDao = dbManager.database.routeDao
    }

    /**
     * Process route sync results and update local database
     */
    suspend fun bulkProcessRouteSyncResults(routes: List<Route>): Pair<Int, Int> {
        var updatedRoutes = 0
        var insertedRoutes = 0

        withContext(Dispatchers.IO) {
            val dbManager = AppDatabaseHolder.getInstance() ?: throw IllegalStateException("DatabaseManager must be initialized")
            val database = dbManager.database
            // All rows of one sync batch are written in a single transaction, so an exception part
            // way through rolls back the earlier deletes and inserts of that batch.
            database.withTransaction {
                routes.forEach { route ->
                    val unmanagedRoute = route.toDatabaseRoute()
                    // A route carrying deletedAt is removed locally rather than stored; one
                    // without it is written through insertRoutes.
                    if (route.deletedAt != null) {
                        routeDao.deleteRoute(unmanagedRoute)
                        insertedRoutes++
                    } else {
                        routeDao.insertRoutes(arrayOf(unmanagedRoute))
                        updatedRoutes++
                    }
                }
            }
        }

        // First is the count of routes without a deletedAt, second of those with one; 3 routes
        // with 1 deletedAt gives (2, 1).
        return Pair(updatedRoutes, insertedRoutes)
    }

    /**
     * Delete all routes from local database
     */
    suspend fun deleteAll() {
        withContext(Dispatchers.IO) {
            routeDao.deleteAll()
        }
    }
    
    /**
     * Observe route ids for the current user
     */
    fun observeRouteNames(userType: Int): LiveData<List<String>> {
        val authManager = com.pelnerix.footpath.auth.AuthManager.getInstance()
            ?: throw IllegalStateException("AuthManager must be initialized")
        // The user id is read once, so the returned LiveData keeps following the user who was
        // current at call time, even if the user later changes.
        val userId = authManager.userId
        return routeDao.getRouteIdsForUser(userType, userId)
    }

    /**
     * Load a route by id
     */
    suspend fun getRoute(id: String): Route? {
        return withContext(Dispatchers.IO) {
            // Gives null when no row has that id.
            routeDao.getRouteById(id)?.toRoute()
        }
    }

    /**
     * Permanently delete a route
     */
    suspend fun permanentlyDeleteRoute(route: Route) {
        // Trip removal runs on the caller's dispatcher before the IO block, and offline regions
        // are dropped before the row itself.
        route.removeTrip(appContext)
        withContext(Dispatchers.IO) {
            val offlineManager = OfflineManager.instance ?: throw IllegalStateException("OfflineManager must be initialized")
            offlineManager.deleteRegionsForRoute(route)
            routeDao.deleteRoute(route.toDatabaseRoute())
        }
        route.isSaved = true
        route.deletedAt = null
    }
    
    /**
     * Save route to database
     */
    suspend fun saveRoute(route: Route) {
        // A null userId leaves locallyModifiedAt untouched and skips the AuthManager lookup.
        route.userId?.let {
            val authManager = com.pelnerix.footpath.auth.AuthManager.getInstance()
                ?: throw IllegalStateException("AuthManager must be initialized")
            // Saving a route owned by another user clears locallyModifiedAt before writing; for
            // the current user the existing value is kept.
            if (it != authManager.userId) {
                route.locallyModifiedAt = null
            }
        }

        // updatedAt is stamped before conversion, so the stored row carries the save time.
        route.updatedAt = Date()
        withContext(Dispatchers.IO) {
            routeDao.insertRoutes(arrayOf(route.toDatabaseRoute()))
        }
        route.isSaved = true
    }

    /**
     * Soft delete a route
     */
    suspend fun softDeleteRoute(route: Route) {
        route.removeTrip(appContext)
        // The three timestamps come from separate Date() calls, so they can differ by a few
        // milliseconds; the row stays in the table with deletedAt set instead of being removed.
        route.updatedAt = Date()
        route.deletedAt = Date()
        route.locallyModifiedAt = Date()
        withContext(Dispatchers.IO) {
            val offlineManager = OfflineManager.instance ?: throw IllegalStateException("OfflineManager must be initialized")
            offlineManager.deleteRegionsForRoute(route)
            routeDao.insertRoutes(arrayOf(route.toDatabaseRoute()))
        }
        route.isSaved = true
    }

    /**
     * Observe route count LiveData
     */
    fun observeRouteCount(): LiveData<Int> {
        // The count comes from the DAO's unsynced-route query.
        return routeDao.getUnsyncedRouteCount()
    }

    suspend fun unsyncedRoutes(): List<Route> {
        return withContext(Dispatchers.IO) {
            // Each unsynced row is converted to a Route on the IO thread; when none are unsynced
            // the list is empty.
            routeDao.getUnsyncedRoutes().map { it.toRoute() }
        }
    }

    companion object {
        @SuppressLint("StaticFieldLeak") @JvmField
        var instance: RouteRepository? = null

        /**
         * Initialize the route repository singleton
         */
        fun initialize(context: Context): RouteRepository {
            // Later calls ignore their context and return the first instance; applicationContext
            // is stored, so no Activity is held by the static field.
            if (instance == null) {
                instance = RouteRepository(context.applicationContext)
            }
            return instance!!
        }
        
        /**
         * Get the route repository instance
         */
        fun getInstance(): RouteRepository? {
            // Returns null until initialize has run once.
            return instance
        }
    }
}
