package com.pelnerix.footpath.gpx

import k.b.a.a.b

internal class LatWriter(private val lat: Double) : (b) -> Unit {
    override fun invoke(b: b) {
        // Double.toString: 47.5 gives "47.5", but 0.0001 gives "1.0E-4".
        b.j(lat.toString())
    }
}

internal class LonWriter(private val lon: Double) : (b) -> Unit {
    override fun invoke(b: b) {
        b.j(lon.toString())
    }
}
