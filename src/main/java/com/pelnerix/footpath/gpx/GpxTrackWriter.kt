package com.pelnerix.footpath.gpx

import com.pelnerix.footpath.models.Track
import com.pelnerix.footpath.utils.TimeHelper
import org.redundent.kotlin.xml.Node

/**
 * Fills one trk from a recorded track: its name, then one trkseg per segment with the recorded
 * elevation and time of every point.
 */
internal class GpxTrackWriter(
    val name: String,
    private val track: Track,
    val timeHelper: TimeHelper,
) : (Node) -> Unit {
    override fun invoke(trk: Node) {
        with(trk) {
            "name"(init = TimedTrackNameWriter(this@GpxTrackWriter))
            track.trackPoints.forEach { segment ->
                "trkseg"(init = TrackPointsWriter(this@GpxTrackWriter, segment.points))
            }
        }
    }
}
