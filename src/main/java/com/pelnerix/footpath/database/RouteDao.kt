package com.pelnerix.footpath.database

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.paging.PagingSource

/**
 * REPLACE removes the conflicting row and inserts the new one, so no old column values are kept.
 * Full-text search joins on routes.rowid = routes_fts.docid, which holds only because the triggers
 * write docid as the routes rowid. In the user filters, a null userId returns routes of every
 * user.
 */
@Dao
interface RouteDao {
    /**
     * Deletes a route from the database.
     *
     * @param route The route to delete
     */
    @Delete
    suspend fun deleteRoute(route: RouteEntity)

    /**
     * Inserts multiple routes into the database, or updates them if they exist.
     *
     * @param routes The routes to insert or update
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertRoutes(routes: Array<RouteEntity>)

    /**
     * Loads the routes with local changes still to upload.
     *
     * @return A list of the unsynced routes
     */
    @Query("SELECT * FROM routes WHERE locallyModifiedAt IS NOT NULL")
    suspend fun getUnsyncedRoutes(): List<RouteEntity>

    /**
     * Loads routes near a location using a simple bounding box search.
     *
     * @param latitude The latitude to search near
     * @param longitude The longitude to search near
     * @param radius The radius to search within, in kilometers
     *
     * @return A list of routes near the location
     */
    @Query(
        "SELECT * FROM routes WHERE " +
        "latitude BETWEEN :latitude - (:radius / 111.32) AND :latitude + (:radius / 111.32) AND " +
        "longitude BETWEEN :longitude - (:radius / 111.32) AND :longitude + (:radius / 111.32) " +
        "ORDER BY latitude, longitude"
    )
    /**
     * The box is radius / 111.32 degrees on each side. For example, 5 km gives ±0.0449°. Corners
     * of the box are included, so results are not limited to a circle.
     */
    suspend fun getRoutesNear(latitude: Double, longitude: Double, radius: Double): List<RouteEntity>

    /**
     * Loads a route by ID.
     *
     * @return The route with the ID, or null if there is none
     */
    @Query("SELECT * FROM routes WHERE id = :id")
    suspend fun getRouteById(id: String): RouteEntity?

    /**
     * Loads routes by ID.
     *
     * @param ids The IDs of the routes to load
     *
     * @return A list of routes with matching IDs
     */
    @Query("SELECT * FROM routes WHERE id IN (:ids)")
    suspend fun getRoutesByIds(ids: List<String>): List<RouteEntity>

    /**
     * Gets a count of the routes with local changes still to upload.
     *
     * @return A LiveData of the count of unsynced routes
     */
    @Query("SELECT COUNT(*) FROM routes WHERE locallyModifiedAt IS NOT NULL")
    fun getUnsyncedRouteCount(): LiveData<Int>

    /**
     * Deletes all routes.
     */
    @Query("DELETE FROM routes")
    suspend fun deleteAll()

    /**
     * Returns a user's routes sorted by creation date.
     */
    @Query("SELECT * FROM routes WHERE (:userId IS NULL OR userId = :userId) ORDER BY createdAt DESC")
    fun searchRoutesPaged(userId: String?): PagingSource<Int, RouteEntity>

    /**
     * Loads the IDs of a user's most recently created routes.
     */
    @Query("SELECT id FROM routes WHERE (:userId IS NULL OR userId = :userId) ORDER BY createdAt DESC LIMIT :limit")
    fun getRouteIdsForUser(limit: Int, userId: String?): LiveData<List<String>>

    /**
     * Does a full-text-search of the database, sorting by area.
     */
    @Query("SELECT routes.* FROM routes JOIN routes_fts ON routes.rowid = routes_fts.docid WHERE (:userId IS NULL OR routes.userId = :userId) AND routes_fts MATCH :query ORDER BY routes.placecountry, routes.placeadmin, routes.placelocality")
    fun searchRoutesPagedByArea(query: String, userId: String?): PagingSource<Int, RouteEntity>
}
