package com.pelnerix.footpath.gpx

import k.b.a.a.b

internal class LineWidthValueWriter(
    private val value: String
): (b) -> Unit {
    override fun invoke(b: b) {
        b.j(value)
    }

    /**
     * Shared instances; values stay strings so they are written exactly as given.
     */
    companion object {
        val ALPHA = LineWidthValueWriter("99000000")
        val WIDTH_LARGE = LineWidthValueWriter("12")
        val WIDTH_SMALL = LineWidthValueWriter("6")
    }
}
