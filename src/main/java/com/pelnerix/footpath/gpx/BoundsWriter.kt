/*
 * Each class writes one stored coordinate as the text of the node it is given, using
 * Double.toString, so 0.0001 is written as "1.0E-4".
 */
package com.pelnerix.footpath.gpx

import org.redundent.kotlin.xml.Node

internal class LatWriter(private val lat: Double) : (Node) -> Unit {
    override fun invoke(node: Node) {
        node.text(lat.toString())
    }
}

internal class LonWriter(private val lon: Double) : (Node) -> Unit {
    override fun invoke(node: Node) {
        node.text(lon.toString())
    }
}
