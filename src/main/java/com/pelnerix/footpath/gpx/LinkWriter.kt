/*
 * Sets an XML element's href attribute and adds a text child filled by AppNameWriter.
 */
package com.pelnerix.footpath.gpx

import org.redundent.kotlin.xml.Node

object LinkWriter : (Node) -> Unit {
    override fun invoke(element: Node) {
        element.attribute("href", "https://trailapp.example")
        element.element("text", init = AppNameWriter)
    }
}
