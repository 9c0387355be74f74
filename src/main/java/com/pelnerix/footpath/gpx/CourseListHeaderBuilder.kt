package com.pelnerix.footpath.gpx

import k.b.a.a.b

internal class CourseListHeaderBuilder(private val owner: CourseFolderWriter) : (b) -> Unit {
    override fun invoke(courseListTag: b) {
        courseListTag.d("Name", "Courses")
        courseListTag.f("CourseNameRef") {
            f("Id") {
                // The Id comes from three levels up the owner's parent chain.
                j(owner.parent.parent.parent)
            }
        }
    }
}
