/*
 * Turns one track point into coordinate text: longitude, latitude and raised elevation joined by
 * commas. For example, longitude 13.5, latitude 52.5 and elevation 100.0 give 13.5,52.5,115.0.
 */
package com.pelnerix.footpath.gpx

import com.pelnerix.footpath.models.TrackPoint
import java.util.Objects

// Formats a track point as "longitude,latitude,elevation" with the elevation raised by 15.0.
internal class CoordinateTextFormatter(val track: KmlTrackWriter) : (TrackPoint) -> String {
    override fun invoke(point: TrackPoint): String {
        val longitude = point.coordinate.longitude()
        val latitude = point.coordinate.latitude()
        val elevation = point.elevation
        Objects.requireNonNull(track)
        return longitude.toString() + "," + latitude + "," + (elevation + 15.0)
    }
}
