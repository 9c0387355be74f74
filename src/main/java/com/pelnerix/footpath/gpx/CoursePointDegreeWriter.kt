package com.pelnerix.footpath.gpx

import com.mapbox.geojson.Point
import org.redundent.kotlin.xml.Node

// degree 0 writes the latitude, 1 the longitude of the course point.
class CoursePointDegreeWriter(val degree: Int, val coursePoint: Any) : (Node) -> Unit {
    /**
     * coursePoint must be the course point's Point, or the cast throws ClassCastException.
     */
    override fun invoke(d: Node) {
        when (degree) {
            0 -> with(d) {
                text((coursePoint as Point).latitude().toString())
            }
            1 -> with(d) {
                text((coursePoint as Point).longitude().toString())
            }
            else -> throw NullPointerException()
        }
    }
}
