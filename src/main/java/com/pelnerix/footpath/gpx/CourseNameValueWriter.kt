package com.pelnerix.footpath.gpx

import org.redundent.kotlin.xml.Node

internal class CourseNameValueWriter(
        private val owner: LineStringWriter
) : (Node) -> Unit {
    override fun invoke(builder: Node) {
        // Takes the coordinates held by the document two owner levels up, not a name.
        builder.text(owner.placemark.document.coordinates)
    }
}
