package com.pelnerix.footpath.gpx

import org.redundent.kotlin.xml.Node

// index 0 writes the track point's elevation, 1 its time in the track writer's format.
internal class TrackPointValueWriter(val index: Int, val pointWriter: TrackPointWriter) : (Node) -> Unit {
    override fun invoke(value: Node) {
        when (index) {
            0 -> value.text(pointWriter.point.elevation.toString())
            1 -> value.text(pointWriter.points.track.timeHelper.dateFormat.format(pointWriter.point.timestamp))
            else -> throw NullPointerException()
        }
    }
}
