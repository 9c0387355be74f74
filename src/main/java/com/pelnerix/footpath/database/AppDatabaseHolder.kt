package com.pelnerix.footpath.database

import android.content.Context
import androidx.room.Room

class AppDatabaseHolder(context: Context) {
    companion object {
        var instance: AppDatabaseHolder? = null
    }

    val database: AppDatabase

    init {
        database = Room.databaseBuilder(context.applicationContext,
                AppDatabase::class.java, "footpath-db")
                .addMigrations(DatabaseMigrations.migration1To2, DatabaseMigrations.migration2To3, DatabaseMigrations.migration3To4)
                .build()
    }
}
