/*
 * Reads and writes ListRoute as a JSON object through Moshi, with one delegate adapter per value
 * type. fromJson collects each known key into a local, matched by its index in options. It then
 * builds a ListRoute and copies over only what was read, so absent keys keep the values the class
 * sets at construction. toJson writes all twelve keys in the options order. The JSON key hidden
 * maps to the property isHidden.
 */
package com.pelnerix.footpath.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.util.Date

class ListRouteJsonAdapter(
	moshi: Moshi,
) : JsonAdapter<ListRoute>() {
	/**
	 * fromJson's when branches use these indexes, so the list and the branches must change
	 * together; for example, "route" is 8 and "routeId" is 9.
	 */
	private val options: JsonReader.Options =
		JsonReader.Options.of(
			"acceptedAt",
			"addedBy",
			"color",
			"colorId",
			"createdAt",
			"deletedAt",
			"hidden",
			"listId",
			"route",
			"routeId",
			"sortIndex",
			"updatedAt",
		)

	/**
	 * Serves both acceptedAt and deletedAt.
	 */
	private val dateAdapter: JsonAdapter<Date?> =
		moshi.adapter(Date::class.java, emptySet(), "acceptedAt")

	private val addedByAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType, emptySet(), "addedBy")

	private val colorAdapter: JsonAdapter<ListColor?> = moshi.adapter(ListColor::class.java, emptySet(), "color")

	private val colorIdAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "colorId")

	/**
	 * Also serves updatedAt; fromJson null-checks every result.
	 */
	private val createdAtAdapter: JsonAdapter<Date> = moshi.adapter(Date::class.java, emptySet(), "createdAt")

	private val hiddenAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType, emptySet(), "isHidden")

	/**
	 * Also reads and writes routeId.
	 */
	private val listIdAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "listId")

	private val routeAdapter: JsonAdapter<Route?> = moshi.adapter(Route::class.java, emptySet(), "route")

	private val sortIndexAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.javaPrimitiveType, emptySet(), "sortIndex")

	/**
	 * color, colorId and route accept null, so their Set flags let an explicit JSON null replace
	 * the default while a missing key leaves it alone. createdAt, hidden, listId, routeId,
	 * sortIndex and updatedAt throw on an explicit null but keep their defaults when missing, so
	 * an object without listId ends up with the class default. Unknown keys are skipped, and a
	 * repeated key overwrites the earlier value.
	 */
	override fun fromJson(reader: JsonReader): ListRoute? {
		reader.beginObject()

		var acceptedAt: Date? = null
		var acceptedAtSet = false

		var addedBy: Int? = null
		var addedBySet = false

		var color: ListColor? = null
		var colorSet = false

		var colorId: String? = null
		var colorIdSet = false

		var createdAt: Date? = null

		var deletedAt: Date? = null
		var deletedAtSet = false

		var hidden: Boolean? = null

		var listId: String? = null

		var route: Route? = null
		var routeSet = false

		var routeId: String? = null

		var sortIndex: Double? = null

		var updatedAt: Date? = null

		while (reader.hasNext()) {
			when (reader.selectName(options)) {
				0 -> {
					acceptedAt = dateAdapter.fromJson(reader)
					acceptedAtSet = true
				}

				1 -> {
					addedBy = addedByAdapter.fromJson(reader)
					addedBySet = true
				}

				2 -> {
					color = colorAdapter.fromJson(reader)
					colorSet = true
				}

				3 -> {
					colorId = colorIdAdapter.fromJson(reader)
					colorIdSet = true
				}

				4 -> {
					createdAt =
						createdAtAdapter.fromJson(
							reader,
						) ?: throw Util.unexpectedNull("createdAt", "createdAt", reader)
				}

				5 -> {
					deletedAt = dateAdapter.fromJson(reader)
					deletedAtSet = true
				}

				6 -> {
					hidden =
						hiddenAdapter.fromJson(reader) ?: throw Util.unexpectedNull("isHidden", "hidden", reader)
				}

				7 -> {
					listId =
						listIdAdapter.fromJson(
							reader,
						) ?: throw Util.unexpectedNull("listId", "listId", reader)
				}

				8 -> {
					route = routeAdapter.fromJson(reader)
					routeSet = true
				}

				9 -> {
					routeId = listIdAdapter.fromJson(
						reader,
					) ?: throw Util.unexpectedNull("routeId", "routeId", reader)
				}

				10 -> {
					sortIndex =
						sortIndexAdapter.fromJson(
							reader,
						) ?: throw Util.unexpectedNull("sortIndex", "sortIndex", reader)
				}

				11 -> {
					updatedAt =
						createdAtAdapter.fromJson(
							reader,
						) ?: throw Util.unexpectedNull("updatedAt", "updatedAt", reader)
				}

				-1 -> {
					// Unknown name, skip it.
					reader.skipName()
					reader.skipValue()
				}
			}
		}

		reader.endObject()

		// Setting route or color here does not change routeId or colorId; each of those is copied
		// only from its own key.
		return ListRoute().apply {
			this.acceptedAt = if (acceptedAtSet) acceptedAt else this.acceptedAt
			this.addedBy = if (addedBySet) addedBy else this.addedBy
			this.color = if (colorSet) color else this.color
			this.colorId = if (colorIdSet) colorId else this.colorId
			this.createdAt = createdAt ?: this.createdAt
			this.deletedAt = if (deletedAtSet) deletedAt else this.deletedAt
			this.isHidden = hidden ?: this.isHidden
			this.listId = listId ?: this.listId
			this.route = if (routeSet) route else this.route
			this.routeId = routeId ?: this.routeId
			this.sortIndex = sortIndex ?: this.sortIndex
			this.updatedAt = updatedAt ?: this.updatedAt
		}
	}

	override fun toJson(
		writer: JsonWriter,
		value_: ListRoute?,
	) {
		// A null ListRoute is refused; wrap the adapter with nullSafe() to allow it.
		val value = value_ ?: throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
		writer.beginObject()
		writer.name("acceptedAt")
		dateAdapter.toJson(writer, value.acceptedAt)
		writer.name("addedBy")
		addedByAdapter.toJson(writer, value.addedBy)
		writer.name("color")
		colorAdapter.toJson(writer, value.color)
		writer.name("colorId")
		colorIdAdapter.toJson(writer, value.colorId)
		writer.name("createdAt")
		createdAtAdapter.toJson(writer, value.createdAt)
		writer.name("deletedAt")
		dateAdapter.toJson(writer, value.deletedAt)
		writer.name("hidden")
		// isHidden is written under the key hidden.
		hiddenAdapter.toJson(writer, value.isHidden)
		writer.name("listId")
		listIdAdapter.toJson(writer, value.listId)
		writer.name("route")
		routeAdapter.toJson(writer, value.route)
		writer.name("routeId")
		// routeId is written through the listId string adapter.
		listIdAdapter.toJson(writer, value.routeId)
		writer.name("sortIndex")
		sortIndexAdapter.toJson(writer, value.sortIndex)
		writer.name("updatedAt")
		createdAtAdapter.toJson(writer, value.updatedAt)
		writer.endObject()
	}

	override fun toString(): String = "GeneratedJsonAdapter(ListRoute)"
}
