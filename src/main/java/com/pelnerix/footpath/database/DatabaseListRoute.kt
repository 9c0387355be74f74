/*
 * Holds one list-to-route link row, with an optional color id, a sort position and a hidden flag,
 * and copies it into a ListRoute model.
 */
package com.pelnerix.footpath.database

import com.pelnerix.footpath.models.ListRoute
import java.util.Date

data class DatabaseListRoute(

        val listId: String,

        val routeId: String,

        val colorId: String?,

        var sortIndex: Double,

        var isHidden: Boolean,

        var addedBy: String?,

        var createdAt: Date,

        var updatedAt: Date,

        var deletedAt: Date?,

        var acceptedAt: Date?

) {
    /**
     * Copies only this row's own fields; a text addedBy such as "12" becomes 12, while "abc"
     * becomes null.
     */
    fun toListRoute(): ListRoute {
        val model = ListRoute()
        model.listId = listId
        model.colorId = colorId
        model.routeId = routeId
        model.sortIndex = sortIndex
        model.isHidden = isHidden
        // A null addedBy stays null and toIntOrNull is not called.
        model.addedBy = addedBy?.let { it.toIntOrNull() }
        model.createdAt = createdAt
        model.updatedAt = updatedAt
        model.deletedAt = deletedAt
        model.acceptedAt = acceptedAt
        return model
    }
}
