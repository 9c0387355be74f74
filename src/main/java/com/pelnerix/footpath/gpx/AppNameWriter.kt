/*
 * Fills an XML element with the application's name as its text.
 */
package com.pelnerix.footpath.gpx

import org.redundent.kotlin.xml.Node

object AppNameWriter : (Node) -> Unit {
    override fun invoke(element: Node) {
        element.text("Footpath")
    }
}
