package com.pelnerix.footpath.gpx

import java.text.DateFormat
import k.b.a.a.b

internal class LocationLatWriter(private val lat: Double) : (b) -> Unit {
    override fun invoke(b: b) {
        b.j(lat.toString())
    }
}

internal class TimeWriter(
    private val dateFormat: DateFormat,
    private val timestamp: Long,
) : (b) -> Unit {
    override fun invoke(b: b) {
        // The Long is boxed and formatted as milliseconds since the epoch, in the format's time
        // zone.
        b.j(dateFormat.format(timestamp))
    }
}
