/*
 * Keeps a process-wide provider whose constructor takes the list color DAO from the shared
 * database holder and throws IllegalStateException if that holder is unset.
 */
package com.pelnerix.footpath.database

import android.annotation.SuppressLint
import android.content.Context

/** Singleton holding a [ListColorDao] taken from the shared database. */
class TrackDaoProvider(context: Context) {
    private val listColorDao: ListColorDao

    init {
        val manager = AppDatabaseHolder.getInstance()
            ?: throw IllegalStateException("DatabaseManager must be initialized")
        listColorDao = manager.database.listColorDao
    }

    companion object {
        @SuppressLint("StaticFieldLeak") @JvmField
        var instance: TrackDaoProvider? = null

        fun getInstance(): TrackDaoProvider? = instance

        /**
         * Replaces or clears the instance; after clearing with null, initialize builds a new one.
         */
        fun setInstance(provider: TrackDaoProvider?) {
            instance = provider
        }

        fun initialize(context: Context) {
            if (instance == null) {
                instance = TrackDaoProvider(context)
            }
        }
    }
}
