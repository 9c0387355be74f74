package com.pelnerix.footpath.gpx

import org.redundent.kotlin.xml.Node

internal class CourseListHeaderBuilder(private val owner: CourseFolderWriter) : (Node) -> Unit {
    override fun invoke(courseListTag: Node) {
        courseListTag.attribute("Name", "Courses")
        courseListTag.element("CourseNameRef") {
            element("Id") {
                // The Id is the course name of the document two levels up the owner's parent chain.
                text(owner.parent.parent.name)
            }
        }
    }
}
