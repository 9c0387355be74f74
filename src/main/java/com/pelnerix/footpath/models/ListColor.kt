/*
 * Color entry tied to a list through listId, the one var, so that List's colors setter can
 * reassign it; id and title are the only parameters without a default.
 */
package com.pelnerix.footpath.models

import com.squareup.moshi.JsonClass
import java.util.Date

@JsonClass(generateAdapter = true)
data class ListColor(
    val id: String,
    var listId: String = "PLACEHOLDER",
    val color: RouteColor = RouteColor.Black,
    val title: String?,
    val sortIndex: Double = 0.0,
    val createdAt: Date = Date(),
    val updatedAt: Date = Date(),
    val deletedAt: Date? = null,
    val acceptedAt: Date? = null,
) {
    // Identity is the id alone.
    override fun equals(other: Any?): Boolean = id == (other as? ListColor)?.id

    override fun hashCode(): Int = id.hashCode()
}
