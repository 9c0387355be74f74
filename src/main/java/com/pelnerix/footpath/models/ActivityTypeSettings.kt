package com.pelnerix.footpath.models

/** Settings for different activity types. */
data class ActivityTypeSettings(
    /** The default units for the activity type. */
    val unit: String,
    /** The icon to use for the activity type. */
    val icon: Int?,
    /** Whether to show the pace. */
    val pace: Boolean,
    /** Whether the activity occurs on water. */
    val nautical: Boolean,
    /** Transport type to use when routing. */
    val routing: TravelMode?,
    /** Whether using the pedometer should be allowed. */
    var pedometer: Boolean,
    /** Whether elevation affects speed. */
    var elevationAffectsSpeed: Boolean,
    /** The typical speed for the activity type. */
    var typicalSpeed: Double?,
    /** The typical speed for the activity type during the descent. */
    var descentSpeed: Double?,
)
