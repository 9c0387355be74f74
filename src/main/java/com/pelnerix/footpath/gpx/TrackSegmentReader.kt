/*
 * Handles one child of a GPX trk. A name fills the shared name reference, and each trkseg is read
 * through TrackPointReader, which reaches back into this reader's public fields.
 */
package com.pelnerix.footpath.gpx

import com.gitlab.mvysny.konsumexml.allChildrenAutoIgnore
import com.gitlab.mvysny.konsumexml.Konsumer
import com.pelnerix.footpath.models.Track
import com.pelnerix.footpath.models.TrackSegment
import com.pelnerix.footpath.models.TrackPoint
import com.mapbox.geojson.Point
import kotlin.jvm.internal.Ref

/**
 * Each trkseg becomes a TrackSegment whose points are filled by TrackPointReader.
 */
internal class TrackSegmentReader(
        private val name: Ref.ObjectRef<String>,
        val trackHolder: GpxDateParser,
        val trackPoints: MutableList<Point>,
        val track: Track
) : (Konsumer) -> Unit {
    override fun invoke(reader: Konsumer) {
        when (reader.localName) {
            "name" -> name.element = reader.text()
            "trkseg" -> {
                val segment = TrackSegment()
                val points = mutableListOf<TrackPoint>()

                reader.allChildrenAutoIgnore("trkpt", TrackPointReader(this, segment, points))

                segment.points = points

                // A segment joins the track only when it has an end time and a positive duration.
                // A segment with no timed points is dropped, but its points stay in trackPoints.
                if (segment.endTime != null && segment.duration > 0) {
                    track.trackPoints.add(segment)
                }
            }
            else -> reader.skipContents()
        }
    }
}
