package com.pelnerix.footpath.gpx

import com.gitlab.mvysny.konsumexml.a
import com.gitlab.mvysny.konsumexml.c
import com.pelnerix.footpath.models.Track
import com.pelnerix.footpath.models.Track2
import com.pelnerix.footpath.models.TrackPoint
import com.mapbox.geojson.Point
import kotlin.jvm.internal.Ref

/**
 * Each trkseg becomes a Track2 whose points are filled by TrackPointReader.
 */
internal class TrackSegmentReader(
        private val name: Ref.ObjectRef<String>,
        val trackHolder: GpxDateParser,
        val trackPoints: MutableList<Point>,
        val track: Track
) : (c) -> Unit {
    override fun invoke(reader: c) {
        when (reader.H()) {
            "name" -> name.element = reader.q0()
            "trkseg" -> {
                val segment = Track2()
                val points = mutableListOf<TrackPoint>()

                // Passes itself so point reading can reach the date parser, the shared point list
                // and the track.
                reader.a("trkpt", TrackPointReader(this, segment, points))

                segment.points = points

                // Segments with no timed point, or with zero or negative duration, are left out of
                // the track.
                if (segment.endTime != null && segment.duration > 0) {
                    track.trackPoints.add(segment)
                }
            }
            else -> reader.W()
        }
    }
}
