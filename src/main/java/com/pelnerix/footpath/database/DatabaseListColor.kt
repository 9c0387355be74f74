/*
 * Holds one stored list color row and converts it into the ListColor model.
 */
package com.pelnerix.footpath.database

import com.pelnerix.footpath.models.ListColor
import com.pelnerix.footpath.models.RouteColor
import java.util.Date

data class DatabaseListColor(
        var id: String,

        var listId: String,

        var color: RouteColor,

        var title: String?,

        var sortIndex: Double,

        var createdAt: Date,

        var updatedAt: Date,

        var deletedAt: Date?,

        var acceptedAt: Date?

) {
    /**
     * Passes every field by position, so reordering the ListColor constructor would mix up
     * same-typed values such as the four dates.
     */
    fun toListColor() = ListColor(
            id,
            listId,
            color,
            title,
            sortIndex,
            createdAt,
            updatedAt,
            deletedAt,
            acceptedAt
    )
}
