/*
 * Appends the text of each visited element to the parser's shared metadata list.
 */
package com.pelnerix.footpath.gpx

import com.gitlab.mvysny.konsumexml.Konsumer

internal class XmlStringCollector(val metadata: GpxElementParser) : (Konsumer) -> Unit {
    override fun invoke(n: Konsumer) {
        metadata.metadata.add(n.text())
    }
}
