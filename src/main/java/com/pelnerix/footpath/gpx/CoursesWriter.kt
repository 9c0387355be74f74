package com.pelnerix.footpath.gpx

import org.redundent.kotlin.xml.Node

/**
 * Fills Folders with the Courses folder that names the document's one course.
 */
internal class CoursesWriter(val parent: TcxDocumentWriter) : (Node) -> Unit {
    override fun invoke(folders: Node) {
        folders.element("Courses", init = CourseFolderWriter(this))
    }
}
