/*
 * Holds one route's entry in a list, with colour, dates and sort position, mapped to JSON through
 * ListRouteJsonAdapter.
 */
package com.pelnerix.footpath.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.util.Date

@JsonClass(generateAdapter = true)
class ListRoute {
	var route: Route? = null

	var color: ListColor? = null

	var addedBy: Int? = null

	var acceptedAt: Date? = null

	var deletedAt: Date? = null

	@Json(name = "hidden")
	var isHidden = false

	var listId: String = "PLACEHOLDER"

	var routeId: String = "PLACEHOLDER"

	var colorId: String? = null

	/**
	 * Creation time in seconds with a fraction: 12,345,678 ms gives 12345.678.
	 */
	var sortIndex: Double = Date().time.toDouble() / 1000

	var createdAt: Date = Date()

	var updatedAt: Date = Date()

	init {
		// Take the ids from the attached route and color when present.
		routeId = route?.routeId ?: routeId
		colorId = color?.id ?: colorId
	}

	/**
	 * Only listId and routeId decide equality, and hashCode uses the same two fields; any
	 * non-ListRoute compares false.
	 */
	override fun equals(other: Any?): Boolean =
		listId == (other as? ListRoute)?.listId &&
			routeId == (other as? ListRoute)?.routeId

	override fun hashCode(): Int = 31 * listId.hashCode() + routeId.hashCode()
}
