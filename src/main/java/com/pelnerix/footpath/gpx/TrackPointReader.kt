/*
 * Reads one GPX trkpt into state shared with the owning TrackSegmentReader. Every point with
 * numeric lat and lon is added to the owner's trackPoints. Only points whose time parses also
 * become TrackPoints and move the end times of the segment and the track. Start times are set
 * once, by the first timed point.
 */
package com.pelnerix.footpath.gpx

import com.gitlab.mvysny.konsumexml.Konsumer
import com.gitlab.mvysny.konsumexml.Names
import com.pelnerix.footpath.models.TrackSegment
import com.pelnerix.footpath.models.TrackPoint
import com.mapbox.geojson.Point
import java.util.Date

internal class TrackPointReader(
        private val owner: TrackSegmentReader,
        private val segment: TrackSegment,
        private val points: MutableList<TrackPoint>
) : (Konsumer) -> Unit {
    override fun invoke(reader: Konsumer) {
        val latitude = reader.attributes.getValueOrNull("lat")?.toDoubleOrNull()
        val longitude = reader.attributes.getValueOrNull("lon")?.toDoubleOrNull()
        var elevation: Double? = null
        var time: Date? = null

        reader.children(Names.any(), 0, Int.MAX_VALUE) {
            when (localName) {
                "ele" -> elevation = text().toDoubleOrNull()
                "time" -> time = owner.trackHolder.parse(text())
                else -> skipContents()
            }

        }

        if (latitude != null && longitude != null) {
            val p = Point.fromLngLat(longitude, latitude)
            // Untimed points still reach the owner's plain list, so that list can hold more points
            // than all the segments together.
            owner.trackPoints.add(p)

            time?.let {
                if (segment.startTime == null) {
                    segment.startTime = it
                }
                if (owner.track.startTime == null) {
                    owner.track.startTime = it
                }

                // A missing or unparseable ele is stored as 0.0 elevation.
                points.add(TrackPoint(it, p).apply { this.elevation = elevation ?: 0.0 })
                // Overwritten on each timed point, so both end times end at the last point's
                // time.
                segment.endTime = it
                owner.track.endTime = it
            }
        }
    }

}
