/*
 * Pairs a location fix with a device rotation and three headings, which TrackRecorder reads as its
 * heading calibration reference.
 */
package com.pelnerix.footpath.guidance.tracking

import android.location.Location
import com.pelnerix.footpath.utils.Quaternion

data class LocationRotation(
    var location: Location,
    var relativeRotation: Quaternion,
    var magnetometerHeading: Double,
    var relativeHeading: Double,
    var gpsCourse: Double
)
