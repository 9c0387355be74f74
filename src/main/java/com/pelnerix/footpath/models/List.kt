/*
 * Model for a list that owns routes and colors. Equality and hashing rest on uuid alone, assigning
 * routes or colors stamps this uuid onto each item, and the @Transient fields are left out of
 * JSON.
 */
package com.pelnerix.footpath.models

import com.squareup.moshi.JsonClass
import java.util.Date
import java.util.UUID

@JsonClass(generateAdapter = true)
class List {
    var name: String? = null
    var syncToken: String? = null
    var role: MemberRole = MemberRole.Owner
    var uuid: String = UUID.randomUUID().toString()
    var sortMode: TrackSortField = TrackSortField.Date
    /**
     * Seconds since the epoch with a fractional part, e.g. a time of 1500 ms gives 1.5.
     */
    var sortIndex: Double = Date().time / 1e3

    var order: Int? = null

    @Transient
    var cachedCount: Int? = null
    var deletedAt: Date? = null
    var acceptedAt: Date? = null

    @Transient
    var locallyModifiedAt: Date? = null

    @Transient
    var isBuiltIn: Boolean = false

    // Assigned routes are re-parented to this list.
    var routes: kotlin.collections.List<ListRoute> = emptyList()
        set(value) {
            // The passed ListRoute objects are changed themselves, and only at assignment time, so
            // a later change to uuid does not reach them.
            field = value.map { route -> route.apply { listId = uuid } }
        }

    // Assigned colors are re-parented to this list.
    var colors: kotlin.collections.List<ListColor> = emptyList()
        set(value) {
            field = value.map { color -> color.apply { listId = uuid } }
        }

    var createdAt = Date()
    var updatedAt = Date()

    override fun equals(other: Any?): Boolean = uuid == (other as? List)?.uuid

    override fun hashCode(): Int = uuid.hashCode()

    companion object
}
