package com.pelnerix.footpath.database

import java.util.Date

/** Projection of a track's date and distance. */
data class DatabaseTrackDateDistance(
    val date: Date?,
    val distance: Double,
)
