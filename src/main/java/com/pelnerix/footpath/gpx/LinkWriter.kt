package com.pelnerix.footpath.gpx

import k.b.a.a.b

/**
 * Reuses AppNameWriter for the nested call, so both places write the same name.
 */
object LinkWriter : (b) -> Unit {
    override fun invoke(element: b) {
        element.d("href", "https://trailapp.example")
        element.f("text", emptyArray(), AppNameWriter)
    }
}
