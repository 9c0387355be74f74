/*
 * Declares data access for stored tracks: summaries and the unsynced count are observed as
 * LiveData, rows are paged by route, and suspend calls insert, delete and fetch unsynced rows.
 */
package com.pelnerix.footpath.database

import androidx.lifecycle.LiveData
import androidx.paging.PagingSource

interface TrackDao {
    fun getSummaries(routeId: String?): LiveData<List<DatabaseTrackDateDistance>>

    fun getUnsyncedCount(): LiveData<Int>

    fun getPagingSourceByRoute(routeId: String?): PagingSource<Int, DatabaseTrack>

    suspend fun delete(item: DatabaseTrack)

    suspend fun insertAll(vararg items: DatabaseTrack)

    suspend fun getUnsynced(): List<DatabaseTrack>

    suspend fun deleteAll()
}
