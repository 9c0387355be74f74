package com.pelnerix.footpath.gpx

import org.redundent.kotlin.xml.Node

/**
 * Adds the CourseFolder whose header refers to the course by name.
 */
internal class CourseFolderWriter(val parent: CoursesWriter) : (Node) -> Unit {
    override fun invoke(courses: Node) {
        courses.element("CourseFolder", init = CourseListHeaderBuilder(this))
    }
}
