package com.pelnerix.footpath.gpx

import k.b.a.a.b

internal class OutlineValueWriter(
    private val value: String
): (b) -> Unit {
    override fun invoke(b: b) {
        b.j(value)
    }

    /**
     * Shared instances; PolyStyleWriter takes its color and widths from here.
     */
    companion object {
        val ALPHA = OutlineValueWriter("99000000")
        val WIDTH_LARGE = OutlineValueWriter("12")
        val WIDTH_SMALL = OutlineValueWriter("6")
    }
}
