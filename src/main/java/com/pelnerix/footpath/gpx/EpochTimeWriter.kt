/*
 * Writes one fixed timestamp text into each time element it is given.
 */
package com.pelnerix.footpath.gpx

import org.redundent.kotlin.xml.Node

internal object EpochTimeWriter : (Node) -> Unit {
    override fun invoke(time: Node) {
        with(time) {
            text("2000-01-01T00:00:00Z")
        }
    }
}
