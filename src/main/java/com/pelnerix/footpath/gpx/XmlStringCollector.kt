package com.pelnerix.footpath.gpx

import com.gitlab.mvysny.konsumexml.c

private class XmlStringCollector(val metadata: GpxElementParser) : (c) -> Unit {
    override fun invoke(n: c) {
        // Every call adds one more entry; nothing here clears earlier ones.
        metadata.metadata.add(n.q0())
    }
}
