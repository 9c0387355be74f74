/*
 * Writes the owning KmlDocumentWriter's name as the current element's text.
 */
package com.pelnerix.footpath.gpx

import org.redundent.kotlin.xml.Node

internal class FolderNameWriter(
        private val owner: KmlDocumentWriter
) : (Node) -> Unit {
    override fun invoke(builder: Node) {
        builder.text(owner.name)
    }
}
