package com.pelnerix.footpath.database

import androidx.room.Database
import androidx.room.RoomDatabase

/** Room database exposing the app's DAOs. */
@Database(
    entities = [
        DatabaseRoute::class,
        DatabaseRouteStats::class,
        DatabaseTrack::class,
        DatabaseTrackPoint::class,
        DatabaseTemporaryTrackEvent::class,
        DatabaseTrackMotionInterval::class,
    ],
    version = 15,
)
/**
 * These converters apply to every entity and DAO in this database.
 */
@androidx.room.TypeConverters(TypeConverters::class)
abstract class AppDatabase : RoomDatabase() {
    /**
     * Room generates the implementation of each abstract DAO accessor below.
     */
    abstract fun metadataDao(): RouteDao
    abstract fun statDao(): ListRouteDao
    abstract fun locationDao(): ListDao
    abstract fun trackDao(): ListColorDao
    abstract fun motionDao(): TrackDao
    abstract fun temporaryTrackDao(): TemporaryTrackEventDao
}
