package com.pelnerix.footpath.gpx

import com.gitlab.mvysny.konsumexml.c
import kotlin.jvm.internal.Ref

/**
 * A repeated element overwrites the earlier value. An absent element leaves its ref unchanged.
 */
internal class WaypointFieldReader(
        private val name: Ref.ObjectRef<String>,
        private val comment: Ref.ObjectRef<String?>,
        private val description: Ref.ObjectRef<String?>,
        private val symbol: Ref.ObjectRef<String?>
) : (c) -> Unit {
    override fun invoke(reader: c) {
        when (reader.H()) {
            "cmt" -> comment.element = reader.q0()
            "sym" -> symbol.element = reader.q0()
            "desc" -> description.element = reader.q0()
            "name" -> name.element = reader.q0()
            else -> reader.W()
        }
    }
}
