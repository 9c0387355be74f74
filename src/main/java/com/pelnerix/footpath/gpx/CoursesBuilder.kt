package com.pelnerix.footpath.gpx

import com.gitlab.mvysny.konsumexml.c

/**
 * One TrackParser over [courses] serves as the block for every "Course" name.
 */
internal class CoursesBuilder(val courses: List<Course>) : (c) -> List<Unit> {

    override fun invoke(courseListTag: c): List<Unit> =
        courseListTag.r("Courses") {
            v("Course", block = TrackParser(courses))
        }
}
