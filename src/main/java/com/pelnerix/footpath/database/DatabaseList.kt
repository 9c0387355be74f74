package com.pelnerix.footpath.database

import com.pelnerix.footpath.models.List
import com.pelnerix.footpath.models.MemberRole
import com.pelnerix.footpath.models.TrackSortField
import java.util.Date

data class DatabaseList(
        val id: String,

        val title: String?,

        val sort: TrackSortField,

        val sortIndex: Double,

        val addedBy: String?,

        val userRole: MemberRole,

        val createdAt: Date,

        val updatedAt: Date,

        val deletedAt: Date?,

        val acceptedAt: Date?,

        val locallyModifiedAt: Date?,

        val syncToken: String?
) {
    /**
     * Copies each column into a new List model, addedBy as its order and title as its name.
     */
    fun toModel(): List {
        val list = List()
        list.uuid = id
        list.name = title
        list.sortMode = sort
        list.sortIndex = sortIndex
        // A null addedBy leaves order null and toIntOrNull is not called.
        list.order = addedBy?.let { it.toIntOrNull() }
        list.role = userRole
        list.createdAt = createdAt
        list.updatedAt = updatedAt
        list.deletedAt = deletedAt
        list.acceptedAt = acceptedAt
        list.locallyModifiedAt = locallyModifiedAt
        list.syncToken = syncToken
        return list
    }
}
