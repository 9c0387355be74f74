/*
 * Maps one row of temporary_track_events: a timestamp, an event kind from TrackEventType and its
 * payload as JSON text; leaving id at 0 lets Room assign the key on insert.
 */
package com.pelnerix.footpath.database

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "temporary_track_events")
data class DatabaseTemporaryTrackEvent(
    val timestamp: Long,
    val type: TrackEventType,
    val json: String,

    @PrimaryKey(autoGenerate = true)
    val id: Int = 0,
) {
    enum class TrackEventType {
        Track,
        SegmentStart,
        SegmentEnd,
        TrackPoint,
        TrackMetadata,
        HeartratePoint,
        StepPoint,
        CaloriePoint,
        DeviceMotionPoint,
        TrackMotionInterval,
    }
}
