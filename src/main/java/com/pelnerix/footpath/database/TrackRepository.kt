/*
 * Keeps tracks in a Room database through the TrackDao taken from AppDatabaseHolder when the
 * repository is built, so the holder must be set up before any repository is created. Reads return
 * a paged Flow or LiveData, with the paged list and the summaries filtered by AuthManager's
 * current userId. Writes convert each Track to its database form and run on Dispatchers.IO. After
 * a write succeeds, the save and delete methods also change the caller's Track object. The bulk
 * methods run their loops in one transaction, so an exception rolls back the whole batch.
 */
package com.pelnerix.footpath.database

import android.annotation.SuppressLint
import android.content.Context
import androidx.lifecycle.LiveData
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.map
import androidx.room.withTransaction
import com.pelnerix.footpath.api.hasRawSegments
import com.pelnerix.footpath.api.rawSegmentsFile
import com.pelnerix.footpath.api.toDatabaseTrack
import com.pelnerix.footpath.auth.AuthManager
import com.pelnerix.footpath.models.Track
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import java.util.Date

class TrackRepository(val context: Context) {
    private val trackDao: TrackDao

    init {
        // Construction fails here if the database holder is not yet initialized.
        val adHolder = AppDatabaseHolder.instance
            ?: throw IllegalStateException("DatabaseManager must be initialized")
        trackDao = adHolder.database.trackDao
    }

    companion object {
        /**
         * The shared instance holds a Context, which is why the lint warning is suppressed.
         */
        @SuppressLint("StaticFieldLeak") @JvmField
        var instance: TrackRepository? = null

        fun getInstance(): TrackRepository? = instance

        fun setInstance(repository: TrackRepository?) {
            instance = repository
        }
    }

    fun getAllTracks(): Flow<PagingData<Track>> {
        return Pager(
            config = PagingConfig(
                pageSize = 20,
                enablePlaceholders = false
            ),
            pagingSourceFactory = {
                val authManager = AuthManager.instance
                    ?: throw IllegalStateException("AuthManager must be initialized")
                trackDao.getPagingSourceByRoute(authManager.userId)
            }
        ).flow.map { data -> data.map { dbTrack -> dbTrack.toTrack() } }
    }

    suspend fun saveTrack(track: Track) {
        // A track owned by another account is marked as unsynced
        if (track.userId != null) {
            // A null userId skips this block, so locallyModifiedAt is kept as it was.
            val trackUserId = track.userId
            val authManager = AuthManager.instance
                ?: throw IllegalStateException("AuthManager must be initialized")
            if (trackUserId != authManager.userId) {
                track.locallyModifiedAt = null
            }
        }
        
        // updatedAt is stamped even when locallyModifiedAt was cleared above.
        track.updatedAt = Date()
        withContext(Dispatchers.IO) {
            trackDao.insertAll(track.toDatabaseTrack())
        }

        // This is reached only after insertAll returns, so a failed write leaves the flag
        // unchanged.
        track.isUserEntered = true
    }

    suspend fun softDeleteTrack(track: Track) {
        // Each Date() call is separate, so the three timestamps can differ by a few milliseconds.
        track.updatedAt = Date()
        track.deletedAt = Date() // Mark as deleted
        track.locallyModifiedAt = Date()
        withContext(Dispatchers.IO) {
            trackDao.insertAll(track.toDatabaseTrack())
        }

        track.isUserEntered = true
    }

    suspend fun permanentlyDeleteTrack(track: Track) {
        withContext(Dispatchers.IO) {
            // The raw segments file is deleted before the row, so if the row delete throws, the
            // file is already gone.
            if (track.hasRawSegments(context)) {
                track.rawSegmentsFile(context).delete()
            }
            trackDao.delete(track.toDatabaseTrack())
        }

        track.isUserEntered = true
        // Clears deletedAt on the in-memory object only, after its row has been removed.
        track.deletedAt = null
    }

    fun getTracksForCurrentUser(): LiveData<List<DatabaseTrackDateDistance>> {
        val authManager = AuthManager.instance
            ?: throw IllegalStateException("AuthManager must be initialized")
        return trackDao.getSummaries(authManager.userId)
    }

    fun getTrackCount(): LiveData<Int> {
        // No user id is passed, so this counts unsynced rows across all users.
        return trackDao.getUnsyncedCount()
    }

    suspend fun unsyncedTracks(): List<Track> {
        return withContext(Dispatchers.IO) {
            trackDao.getUnsynced().map { it.toTrack() }
        }
    }

    /**
     * Returns (created, updated). A track with a non-null deletedAt goes through delete and
     * counts as updated; any other goes through insertAll and counts as created. An empty list
     * gives (0, 0).
     */
    suspend fun bulkProcessTrackSyncResults(tracks: List<Track>): Pair<Int, Int> {
        var createdCount = 0
        var updatedCount = 0

        withContext(Dispatchers.IO) {
            val adHolder = AppDatabaseHolder.instance
                ?: throw IllegalStateException("DatabaseManager must be initialized")
            val database = adHolder.database
            // Example: three tracks, one with deletedAt set, give (2, 1). If the transaction
            // throws, the counters may already have been incremented, but the exception propagates
            // and they are never returned.
            database.withTransaction {
                for (track in tracks) {
                    val dbTrack = track.toDatabaseTrack()
                    if (track.deletedAt != null) {
                        trackDao.delete(dbTrack)
                        updatedCount += 1
                    } else {
                        trackDao.insertAll(dbTrack)
                        createdCount += 1
                    }
                }
            }
        }
        return Pair(createdCount, updatedCount)
    }

    suspend fun bulkSaveTracks(tracks: List<Track>) {
        withContext(Dispatchers.IO) {
            val adHolder2 = AppDatabaseHolder.instance
                ?: throw IllegalStateException("DatabaseManager must be initialized")
            val database = adHolder2.database
            database.withTransaction {
                for (track in tracks) {
                    trackDao.insertAll(track.toDatabaseTrack())
                }
            }
        }
    }

    /**
     * Only rows are removed; raw segment files are not touched here.
     */
    suspend fun deleteAll() {
        withContext(Dispatchers.IO) {
            trackDao.deleteAll()
        }
    }
}
