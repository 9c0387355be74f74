package com.pelnerix.footpath.gpx

import org.redundent.kotlin.xml.Node

/**
 * An inner DSL builder for building the GPX `<bounds>` element, with every bound set to zero.
 */
internal object BoundsBuilder : (Node) -> Unit {
    /**
     * Zeros are written whatever the content; nothing here reads track points.
     */
    override fun invoke(bounds: Node) {
        bounds.attribute("minlat", 0)
        bounds.attribute("maxlat", 0)
        bounds.attribute("minlon", 0)
        bounds.attribute("maxlon", 0)
    }
}
