/*
 * Holds one stored track row as flat columns and turns it into the in-memory Track model. toTrack
 * builds a new Track and copies each column into it. The stats columns are spread into the nested
 * stats, speed and cadence fields, and a null place or metadata is replaced with an empty default.
 */
package com.pelnerix.footpath.database

import com.pelnerix.footpath.models.ActivityType
import com.pelnerix.footpath.models.DeviceMetadata
import com.pelnerix.footpath.models.Place
import com.pelnerix.footpath.models.RouteType
import com.pelnerix.footpath.models.Track
import java.util.Date

/**
 * Polylines and segments stay encoded strings and pass unchanged into encodedPaths and
 * encodedSegments, so no decoding happens in this class.
 */
data class DatabaseTrack(
    val id: String,
    val title: String?,
    val type: RouteType,
    val activity: ActivityType,
    val notes: String?,
    val routeId: String?,
    // Timestamps
    val startTimestamp: Date?,
    val endTimestamp: Date?,
    // Polylines
    val polylines: String,
    // Location
    val latitude: Double?,
    val longitude: Double?,
    // Stats
    val distance: Double,
    val duration: Double,
    val movingDuration: Double,
    val topSpeed: Double,
    val medianSpeed: Double,
    val medianCadence: Double,
    val ascent: Double,
    val ascentDistance: Double,
    val ascentDuration: Double,
    val descent: Double,
    val descentDistance: Double,
    val descentDuration: Double,
    // Segments
    val segments: String?,
    val place: Place?,
    // Metadata
    val metadata: DeviceMetadata?,
    // Version & remote IDs
    val processingVersion: Int,
    val isUserEntered: Boolean,
    val rawDataRemoteUrl: String?,
    val userId: String?,
    val createdAt: Date,
    val updatedAt: Date,
    val deletedAt: Date?,
    val acceptedAt: Date?,
    val locallyModifiedAt: Date?,
) {
    // Latitude and longitude are not copied onto the track.
    fun toTrack(): Track =
        Track().apply {
            // Inside apply the new Track is the nearest receiver, so an unqualified name that both
            // classes share would read the Track's own property and assign it to itself; the
            // this@DatabaseTrack qualifier reads the column value instead.
            uuid = this@DatabaseTrack.id
            title = this@DatabaseTrack.title
            type = this@DatabaseTrack.type
            activity = this@DatabaseTrack.activity
            trackName = notes
            routeId = this@DatabaseTrack.routeId
            startTime = startTimestamp
            endTime = endTimestamp
            encodedPaths = polylines
            stats.distance = distance
            stats.duration = duration
            stats.movingDuration = movingDuration
            stats.speed.max = topSpeed
            // Median speed and cadence go into q2, the second quartile, while topSpeed fills the
            // speed maximum; no other quartiles are set here.
            stats.speed.q2 = medianSpeed
            stats.cadence.q2 = medianCadence
            stats.ascent = ascent
            stats.ascentDistance = ascentDistance
            stats.ascentDuration = ascentDuration
            stats.descent = descent
            stats.descentDistance = descentDistance
            stats.descentDuration = descentDuration
            encodedSegments = segments
            // A missing place or metadata becomes a newly built default object, so this mapping
            // never leaves the Track's place or deviceMetadata null.
            place = this@DatabaseTrack.place ?: Place()
            deviceMetadata = metadata ?: DeviceMetadata()
            formatVersion = processingVersion
            isSaved = this@DatabaseTrack.isUserEntered
            externalId = this@DatabaseTrack.rawDataRemoteUrl
            userId = this@DatabaseTrack.userId
            createdAt = this@DatabaseTrack.createdAt
            updatedAt = this@DatabaseTrack.updatedAt
            deletedAt = this@DatabaseTrack.deletedAt
            acceptedAt = this@DatabaseTrack.acceptedAt
            locallyModifiedAt = this@DatabaseTrack.locallyModifiedAt
            isUserEntered = true
        }
}
