package com.pelnerix.footpath.gpx

import org.redundent.kotlin.xml.Node

// degree 0 writes the latitude, 1 the longitude of the route's first coordinate.
class DegreeWriter(val degree: Int, val coursePosition: Any) : (Node) -> Unit {
    /**
     * coursePosition must be the TcxDocumentWriter that holds the route; an empty coordinate list
     * makes first() throw NoSuchElementException.
     */
    override fun invoke(d: Node) {
        when (degree) {
            0 -> with(d) {
                text((coursePosition as TcxDocumentWriter).route.coordinates.first().latitude().toString())
            }
            1 -> with(d) {
                text((coursePosition as TcxDocumentWriter).route.coordinates.first().longitude().toString())
            }
            else -> throw NullPointerException()
        }
    }
}
