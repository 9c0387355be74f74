/*
 * Stores an in-progress recording as a flat log of typed events and replays that log into a Track.
 * Callers run initialize first, which takes the event DAO from the shared database holder. After
 * that, bulkInsertEvents appends batches, getTemporaryTrack folds every stored event into segments
 * and track fields, and deleteTemporaryTrack clears the log.
 */
package com.pelnerix.footpath.database

import android.annotation.SuppressLint
import android.content.Context
import androidx.room.withTransaction
import com.pelnerix.footpath.api.jsonAdapter
import com.pelnerix.footpath.api.secondsSince
import com.pelnerix.footpath.models.DeviceMotionPoint
import com.pelnerix.footpath.models.Track
import com.pelnerix.footpath.models.TrackMetadata
import com.pelnerix.footpath.models.TrackMotionInterval
import com.pelnerix.footpath.models.TrackPoint
import com.pelnerix.footpath.models.TrackSegment
import com.pelnerix.footpath.models.TrackStatInterval
import com.pelnerix.footpath.tracks.reprocessPoints
import com.pelnerix.footpath.tracks.updateStats
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber
import java.util.Date

/** Persists in-progress track events and rebuilds a [Track] from them. */
class TemporaryTrackRepository private constructor(context: Context) {
    private val temporaryTrackDao: TemporaryTrackEventDao

    init {
        val manager = AppDatabaseHolder.getInstance()
            ?: throw IllegalStateException("DatabaseManager must be initialized")
        temporaryTrackDao = manager.database.temporaryTrackDao
    }

    suspend fun bulkInsertEvents(events: List<DatabaseTemporaryTrackEvent>) {
        withContext(Dispatchers.IO) {
            val database = AppDatabaseHolder.getInstance()?.database
                ?: throw IllegalStateException("DatabaseManager must be initialized")

            // Wrapping the loop in one Room transaction makes the batch all-or-nothing: an
            // exception from any insert rolls back the rows already written in this call.
            database.withTransaction {
                val now = Date()
                // Events are inserted one call each, in list order; an empty list opens and
                // commits an empty transaction and logs zero events.
                events.forEach { event ->
                    temporaryTrackDao.insertAll(event)
                }

                val diff = Date().secondsSince(now)

                Timber.d("Saved ${events.size} track events in $diff seconds")
            }
        }
    }

    suspend fun deleteTemporaryTrack() {
        withContext(Dispatchers.IO) {
            temporaryTrackDao.deleteAll()
        }
    }

    /**
     * Returns null when no events are stored; otherwise builds a fresh Track by visiting events in
     * the order getAll yields them, so that order decides which segment each event joins.
     */
    suspend fun getTemporaryTrack(): Track? {
        val events = temporaryTrackDao.getAll()
        if (events.isEmpty()) {
            return null
        }

        val trackJsonAdapter = Track.jsonAdapter
        val trackPointJsonAdapter = TrackPoint.jsonAdapter
        val trackStatIntervalJsonAdapter = TrackStatInterval.jsonAdapter
        val trackMetadataJsonAdapter = TrackMetadata.jsonAdapter
        val trackMotionIntervalJsonAdapter = TrackMotionInterval.jsonAdapter
        val deviceMotionPointJsonAdapter = DeviceMotionPoint.jsonAdapter

        val track = Track()

        val now = Date()
        // The target segment is re-read as the track's last segment on each pass, so data events
        // after a SegmentEnd still land in that ended segment, and events before any SegmentStart
        // are dropped. Example: Start at 1000, TrackPoint, End at 5000, TrackPoint gives one
        // segment from 1000 to 5000 holding both points.
        events.forEach { event ->
            var currentSegment: TrackSegment? = track.trackPoints.lastOrNull()

            // A start opens a new segment only when none exists or the last one is closed; a
            // second start while one is open is absorbed into the open segment.
            if (event.type == DatabaseTemporaryTrackEvent.TrackEventType.SegmentStart &&
                (currentSegment == null || currentSegment.endTime != null)
            ) {
                currentSegment = TrackSegment()
                currentSegment.startTime = Date(event.timestamp)
                track.trackPoints.add(currentSegment)
            }

            if (event.type == DatabaseTemporaryTrackEvent.TrackEventType.SegmentEnd) {
                // Overwrites the end time of the last segment even if already set; last() needs at
                // least one segment and throws NoSuchElementException when none exists.
                track.trackPoints.last().endTime = Date(event.timestamp)
            }

            if (event.type == DatabaseTemporaryTrackEvent.TrackEventType.Track) {
                // Track events copy their header fields onto the result whatever the segment
                // state, so the last such event in the log wins.
                val fromJson = trackJsonAdapter.fromJson(event.json)
                if (fromJson != null) {
                    track.uuid = fromJson.uuid
                    track.title = fromJson.title
                    track.activity = fromJson.activity
                    track.routeId = fromJson.routeId
                    track.place = fromJson.place
                    track.deviceMetadata = fromJson.deviceMetadata
                    track.isSaved = fromJson.isSaved
                    track.createdAt = fromJson.createdAt
                    track.updatedAt = fromJson.updatedAt
                    track.deletedAt = fromJson.deletedAt
                    track.userId = fromJson.userId
                }
            }

            // Each data type is parsed with its own adapter and appended to the matching list of
            // the segment; results that parse to null are skipped.
            if (currentSegment != null) {
                if (event.type == DatabaseTemporaryTrackEvent.TrackEventType.TrackPoint) {
                    val fromJson = trackPointJsonAdapter.fromJson(event.json)
                    if (fromJson != null) {
                        currentSegment.points.add(fromJson)
                    }
                }

                if (event.type == DatabaseTemporaryTrackEvent.TrackEventType.HeartratePoint) {
                    val fromJson = trackStatIntervalJsonAdapter.fromJson(event.json)
                    if (fromJson != null) {
                        currentSegment.hr.add(fromJson)
                    }
                }

                if (event.type == DatabaseTemporaryTrackEvent.TrackEventType.StepPoint) {
                    val fromJson = trackStatIntervalJsonAdapter.fromJson(event.json)
                    if (fromJson != null) {
                        currentSegment.steps.add(fromJson)
                    }
                }

                if (event.type == DatabaseTemporaryTrackEvent.TrackEventType.CaloriePoint) {
                    val fromJson = trackStatIntervalJsonAdapter.fromJson(event.json)
                    if (fromJson != null) {
                        currentSegment.calories.add(fromJson)
                    }
                }

                if (event.type == DatabaseTemporaryTrackEvent.TrackEventType.TrackMetadata) {
                    val fromJson = trackMetadataJsonAdapter.fromJson(event.json)
                    if (fromJson != null) {
                        currentSegment.metadata.add(fromJson)
                    }
                }

                if (event.type == DatabaseTemporaryTrackEvent.TrackEventType.TrackMotionInterval) {
                    val fromJson = trackMotionIntervalJsonAdapter.fromJson(event.json)
                    if (fromJson != null) {
                        currentSegment.motionIntervals.add(fromJson)
                    }
                }

                if (event.type == DatabaseTemporaryTrackEvent.TrackEventType.DeviceMotionPoint) {
                    val fromJson = deviceMotionPointJsonAdapter.fromJson(event.json)
                    if (fromJson != null) {
                        currentSegment.deviceMotionPoints.add(fromJson)
                    }
                }
            }
        }

        val diff = Date().secondsSince(now)

        Timber.d("Loaded ${events.size} track events in $diff seconds")

        // An unterminated last segment ends at its last point, or at its start if it has none
        val finalSegment = track.trackPoints.lastOrNull()
        if (finalSegment != null && finalSegment.endTime == null) {
            // Example: a segment started at 10:00 whose last point is stamped 10:20 gets 10:20 as
            // its end.
            val finalTimestamp = finalSegment.points.lastOrNull()?.timestamp
                ?: finalSegment.startTime
            finalSegment.endTime = finalTimestamp
        }

        // Each segment is reprocessed before updateStats runs on the whole track, so the
        // track-level update sees segments in their reprocessed state.
        track.trackPoints.forEach {
            it.reprocessPoints()
        }

        track.updateStats()

        Timber.d("Fully loaded track in $diff seconds")

        return track
    }

    /**
     * Reads the DAO's isEmpty property directly, outside any coroutine dispatcher, so it runs on
     * the calling thread.
     */
    fun hasTemporaryTrack(): Boolean = !this.temporaryTrackDao.isEmpty

    companion object {
        @SuppressLint("StaticFieldLeak") @JvmField
        var instance: TemporaryTrackRepository? = null

        fun getInstance(): TemporaryTrackRepository? = instance

        /**
         * Creates the single instance once and ignores later calls; the private constructor makes
         * this the only way to build one, though the public field can be reassigned.
         */
        fun initialize(context: Context) {
            if (instance == null) {
                instance = TemporaryTrackRepository(context)
            }
        }
    }
}
