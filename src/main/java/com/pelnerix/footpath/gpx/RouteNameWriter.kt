/*
 * Writes the GpxRouteWriter's name as the text of the given node.
 */
package com.pelnerix.footpath.gpx

import org.redundent.kotlin.xml.Node

internal class RouteNameWriter(val route: GpxRouteWriter) : (Node) -> Unit {
    override fun invoke(n: Node) {
        with(n) {
            text(route.name)
        }
    }
}
