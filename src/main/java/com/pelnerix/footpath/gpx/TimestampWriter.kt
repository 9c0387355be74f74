package com.pelnerix.footpath.gpx

import com.mapbox.geojson.Point
import java.text.DateFormat
import java.util.Date
import k.b.a.a.b

/**
 * DateFormat is not thread-safe, so a shared instance must not be used from several threads at
 * once.
 */
internal class TimestampWriter(
    private val dateFormat: DateFormat,
    private val time: Date,
) : (b) -> Unit {
    override fun invoke(b: b) {
        b.j(dateFormat.format(time))
    }
}

internal class AltitudeWriter(private val position: Point) : (b) -> Unit {
    override fun invoke(b: b) {
        b.j(position.altitude().toString())
    }
}

internal class DistanceWriter(private val distance: Double) : (b) -> Unit {
    override fun invoke(b: b) {
        b.j(distance.toString())
    }
}
