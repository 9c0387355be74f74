/*
 * Hands each `Course` element under the `Courses` child to a TrackParser holding the caller's
 * courses list, returning one Unit per course.
 */
package com.pelnerix.footpath.gpx

import com.gitlab.mvysny.konsumexml.Konsumer
import com.pelnerix.footpath.models.Route

internal class CoursesBuilder(val courses: MutableList<Route>) : (Konsumer) -> List<Unit> {

    override fun invoke(courseListTag: Konsumer): List<Unit> =
        courseListTag.child("Courses") {
            children("Course", block = TrackParser(courses))
        }
}
