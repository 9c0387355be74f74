/*
 * Reads and writes UndoStateWrapper as a JSON object holding one undoStates array, with each
 * element handled by the UndoState adapter that the given Moshi resolves. Unknown keys are
 * skipped, and a null or absent undoStates throws.
 */
package com.pelnerix.footpath.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import kotlin.collections.List

class UndoStateWrapperJsonAdapter(moshi: Moshi) : JsonAdapter<UndoStateWrapper>() {
    /**
     * There is a single option, so selectName returns 0 for undoStates and -1 for any other key.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("undoStates")
    private val undoStatesAdapter: JsonAdapter<List<UndoState>> =
        moshi.adapter<List<UndoState>>(Types.newParameterizedType(List::class.java, UndoState::class.java), emptySet(), "undoStates")

    override fun fromJson(reader: JsonReader): UndoStateWrapper {
        var undoStates: List<UndoState>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An empty array is accepted and yields an empty list; only a JSON null throws
                // here.
                0 -> undoStates = undoStatesAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("undoStates", "undoStates", reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Reaching this point without seeing the key throws missingProperty, e.g. for an input of
        // {}.
        return UndoStateWrapper(
            undoStates
                ?: throw Util.missingProperty("undoStates", "undoStates", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: UndoStateWrapper?) {
        requireNotNull(value) { "value was null! Wrap in .nullSafe() to write nullable values." }
        writer.beginObject()
        writer.name("undoStates")
        // Elements are written in list order, and reading them back restores that order.
        undoStatesAdapter.toJson(writer, value.undoStates)
        writer.endObject()
    }

    override fun toString(): String = buildString(39) {
        append("GeneratedJsonAdapter(").append("UndoStateWrapper").append(')')
    }
}
