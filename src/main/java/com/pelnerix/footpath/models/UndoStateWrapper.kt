package com.pelnerix.footpath.models

import com.squareup.moshi.JsonClass
import kotlin.collections.List

/** Wrapper for serializing a list of [UndoState]s. */
@JsonClass(generateAdapter = true)
data class UndoStateWrapper(val undoStates: List<UndoState>) {
    /**
     * Empty companion lets extension functions be declared on the type itself.
     */
    companion object {}
}
