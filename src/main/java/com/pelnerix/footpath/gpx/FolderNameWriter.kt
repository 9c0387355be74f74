package com.pelnerix.footpath.gpx

import k.b.a.a.b

internal class FolderNameWriter(
        private val owner: KmlDocumentWriter
) : (b) -> Unit {
    /**
     * The content is the owning KmlDocumentWriter's name.
     */
    override fun invoke(builder: b) {
        builder.j(owner.name)
    }
}
