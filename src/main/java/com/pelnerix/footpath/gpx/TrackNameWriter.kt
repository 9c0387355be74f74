/*
 * Writes the KmlTrackWriter's name as the text of the given node.
 */
package com.pelnerix.footpath.gpx

import org.redundent.kotlin.xml.Node

internal class TrackNameWriter(val track: KmlTrackWriter) : (Node) -> Unit {
    override fun invoke(n: Node) {
        with(n) {
            text(track.name)
        }
    }
}
