/*
 * Copies a waypoint's cmt, sym, desc and name texts into the caller's Ref holders and skips any
 * other child. A repeated child overwrites the earlier value, and an absent one leaves its holder
 * unchanged.
 */
package com.pelnerix.footpath.gpx

import com.gitlab.mvysny.konsumexml.Konsumer
import kotlin.jvm.internal.Ref

internal class WaypointFieldReader(
        private val name: Ref.ObjectRef<String>,
        private val comment: Ref.ObjectRef<String?>,
        private val description: Ref.ObjectRef<String?>,
        private val symbol: Ref.ObjectRef<String?>
) : (Konsumer) -> Unit {
    override fun invoke(reader: Konsumer) {
        when (reader.localName) {
            "cmt" -> comment.element = reader.text()
            "sym" -> symbol.element = reader.text()
            "desc" -> description.element = reader.text()
            "name" -> name.element = reader.text()
            else -> reader.skipContents()
        }
    }
}
