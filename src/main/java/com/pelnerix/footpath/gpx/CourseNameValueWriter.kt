package com.pelnerix.footpath.gpx

import k.b.a.a.b

internal class CourseNameValueWriter(
        private val owner: CoursePropertyContext
) : (b) -> Unit {
    override fun invoke(builder: b) {
        // Takes the coordinates held three owner levels up, not a name.
        builder.j(owner.owner.owner.coordinates)
    }
}
