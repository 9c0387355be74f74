package com.pelnerix.footpath.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

/**
 * Events come back in timestamp order, with equal timestamps in insertion order.
 */
@Dao
interface TemporaryTrackEventDao {
    @Query("SELECT * FROM temporary_track_events ORDER BY timestamp, rowid")
    suspend fun getAll(): List<DatabaseTemporaryTrackEvent>

    @Insert
    suspend fun insertAll(vararg events: DatabaseTemporaryTrackEvent)

    @Query("DELETE FROM temporary_track_events")
    suspend fun deleteAll()

    /**
     * This property is not suspend, so it blocks; Room rejects it on the main thread by default.
     */
    @get:Query("SELECT COUNT(*) = 0 FROM temporary_track_events")
    val isEmpty: Boolean
}
