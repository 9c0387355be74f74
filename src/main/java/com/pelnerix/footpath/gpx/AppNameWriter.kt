package com.pelnerix.footpath.gpx

import k.b.a.a.b

/**
 * Stateless, so this one shared instance serves every call.
 */
object AppNameWriter : (b) -> Unit {
    override fun invoke(element: b) {
        element.j("Footpath")
    }
}
