/*
 * Writes one metadata text value, read through the MetadataBuilder passed as content. Any other
 * content type makes the cast throw ClassCastException.
 */
package com.pelnerix.footpath.gpx

import org.redundent.kotlin.xml.Node
import java.util.Date

// kind 0 writes the root builder's app version, kind 1 the current date.
class MetadataValueWriter(val kind: Int, val content: Any) : (Node) -> Unit {
    override fun invoke(p: Node) {
        when (kind) {
            0 -> with(p) {
                text((content as MetadataBuilder).rootBuilder.appVersion)
            }
            1 -> {
                // Date() is taken at invoke time, so the text shows when the element was built,
                // not when this writer was created.
                val text = (content as MetadataBuilder).rootBuilder.dateFormat.format(Date())
                with(p) {
                    text(text)
                }
            }
            else -> throw NullPointerException()
        }
    }
}
