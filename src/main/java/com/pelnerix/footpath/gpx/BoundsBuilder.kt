package com.pelnerix.footpath.gpx

import k.b.a.a.b

/**
 * An inner DSL builder for building the GPX `<bounds>` element, with every bound set to zero.
 */
internal object BoundsBuilder : (b) -> Unit {
    /**
     * Zeros are written whatever the content; nothing here reads track points.
     */
    override fun invoke(bounds: b) {
        bounds.d("minlat", 0)
        bounds.d("maxlat", 0)
        bounds.d("minlon", 0)
        bounds.d("maxlon", 0)
    }
}
