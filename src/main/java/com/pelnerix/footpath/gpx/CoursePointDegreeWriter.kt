package com.pelnerix.footpath.gpx

import org.redundent.kotlin.xml.Node

// degree 0 writes the latitude, 1 the longitude of the course point.
class CoursePointDegreeWriter(val degree: Int, val coursePoint: Any) : (Node) -> Unit {
    /**
     * coursePoint must be a CoursePointWriter, or the cast throws ClassCastException; the
     * coordinates come from its parent's point.
     */
    override fun invoke(d: Node) {
        when (degree) {
            0 -> with(d) {
                +(coursePoint as CoursePointWriter).parent.point.latitude().toString()
            }
            1 -> with(d) {
                +(coursePoint as CoursePointWriter).parent.point.longitude().toString()
            }
            else -> throw NullPointerException()
        }
    }
}
