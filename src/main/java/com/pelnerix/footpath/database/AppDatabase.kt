/*
 * Declares the Room schema at version 4 over six entity tables and exposes one abstract DAO per
 * area; Room generates the implementation behind these properties.
 */
package com.pelnerix.footpath.database

import androidx.room.Database
import androidx.room.RoomDatabase

/** Room database exposing the app's DAOs. */
@Database(
    entities = [
        DatabaseList::class,
        DatabaseListRoute::class,
        DatabaseListColor::class,
        RouteEntity::class,
        DatabaseTrack::class,
        DatabaseTemporaryTrackEvent::class,
    ],
    version = 4,
)
/**
 * Enum and Date columns are mapped through the converter class, so entities can hold those types
 * directly.
 */
@androidx.room.TypeConverters(TypeConverters::class)
abstract class AppDatabase : RoomDatabase() {
    abstract val routeDao: RouteDao
    abstract val listRouteDao: ListRouteDao
    abstract val listDao: ListDao
    abstract val listColorDao: ListColorDao
    abstract val trackDao: TrackDao
    abstract val temporaryTrackDao: TemporaryTrackEventDao
}
