/*
 * Builds the footpath-db Room database with three registered migrations and exposes a holder
 * through a static slot that callers fill themselves.
 */
package com.pelnerix.footpath.database

import android.content.Context
import androidx.room.Room

class AppDatabaseHolder(context: Context) {
    companion object {
        @JvmField
        var instance: AppDatabaseHolder? = null

        /**
         * Null until setInstance runs; constructing a holder does not store it here.
         */
        fun getInstance(): AppDatabaseHolder? = instance

        fun setInstance(holder: AppDatabaseHolder?) {
            instance = holder
        }
    }

    val database: AppDatabase

    init {
        database = Room.databaseBuilder(context.applicationContext,
                AppDatabase::class.java, "footpath-db")
                .addMigrations(DatabaseMigrations.migration1To2, DatabaseMigrations.migration2To3, DatabaseMigrations.migration3To4)
                .build()
    }
}
