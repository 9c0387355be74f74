/*
 * Converts the model class List to and from a JSON object with Moshi. The constructor resolves one
 * delegate adapter per value type once. fromJson reads the object's keys into local variables,
 * matching each key by its position in options. Only after endObject does it copy them onto a
 * fresh List, and every absent key keeps that List's default. toJson writes all thirteen keys in a
 * fixed order through the same delegates. Four JSON keys differ from their properties: addedBy is
 * order, id is uuid, sort is sortMode and title is name.
 */
package com.pelnerix.footpath.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.util.Date

/**
 * The delegate adapters are looked up from the given Moshi at construction, so Moshi's adapter
 * lookup must succeed for Date, ListColor, ListRoute, MemberRole and TrackSortField before this
 * adapter can exist.
 */
class ListJsonAdapter(
	moshi: Moshi,
) : JsonAdapter<List>() {
	/**
	 * selectName returns a key's index in this list, and fromJson's when branches are numbered by
	 * it; inserting a key shifts every later branch. For example, "role" is 6 and "title" is 11.
	 */
	private val options: JsonReader.Options =
		JsonReader.Options.of(
			"acceptedAt",
			"addedBy",
			"colors",
			"createdAt",
			"deletedAt",
			"id",
			"role",
			"routes",
			"sort",
			"sortIndex",
			"syncToken",
			"title",
			"updatedAt",
		)

	/**
	 * Serves both acceptedAt and deletedAt, which both accept null; the last argument only names a
	 * field for the lookup.
	 */
	private val dateAdapter: JsonAdapter<Date?> =
		moshi.adapter(Date::class.java, emptySet(), "acceptedAt")

	private val addedByAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType, emptySet(), "addedBy")

	/**
	 * kotlin.collections.List is spelled out because List in this package means the model class
	 * this adapter handles.
	 */
	private val colorsAdapter: JsonAdapter<kotlin.collections.List<ListColor>> = moshi.adapter(Types.newParameterizedType(kotlin.collections.List::class.java, ListColor::class.java), emptySet(), "colors")

	/**
	 * Also serves updatedAt; fromJson still null-checks each result and throws on null.
	 */
	private val createdAtAdapter: JsonAdapter<Date> = moshi.adapter(Date::class.java, emptySet(), "createdAt")

	private val idAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "id")

	private val roleAdapter: JsonAdapter<MemberRole> = moshi.adapter(MemberRole::class.java, emptySet(), "role")

	private val routesAdapter: JsonAdapter<kotlin.collections.List<ListRoute>> =
		moshi.adapter(
			Types.newParameterizedType(kotlin.collections.List::class.java, ListRoute::class.java),
			emptySet(),
			"routes",
		)

	private val sortAdapter: JsonAdapter<TrackSortField> = moshi.adapter(TrackSortField::class.java, emptySet(), "sort")

	private val sortIndexAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.javaPrimitiveType, emptySet(), "sortIndex")

	/**
	 * Also reads and writes title, which is likewise a nullable string.
	 */
	private val syncTokenAdapter: JsonAdapter<String?> =
		moshi.adapter(
			String::class.java,
			emptySet(),
			"syncToken",
		)

	/**
	 * The *Set flags tell an absent key from an explicit null for properties that accept null:
	 * {"deletedAt": null} clears deletedAt, while leaving the key out keeps List()'s default.
	 * Non-null properties have no flag and throw through Util.unexpectedNull on an explicit null,
	 * but a missing key is no error and the default stays. A repeated key overwrites the earlier
	 * value.
	 */
	override fun fromJson(reader: JsonReader): List? {
		reader.beginObject()

		var acceptedAt: Date? = null
		var acceptedAtSet = false

		var addedBy: Int? = null
		var addedBySet = false

		var colors: kotlin.collections.List<ListColor>? = null

		var createdAt: Date? = null

		var deletedAt: Date? = null
		var deletedAtSet = false

		var id: String? = null

		var role: MemberRole? = null

		var routes: kotlin.collections.List<ListRoute>? = null

		var sort: TrackSortField? = null

		var sortIndex: Double? = null

		var syncToken: String? = null
		var syncTokenSet = false

		var title: String? = null
		var titleSet = false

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
					colors =
						colorsAdapter.fromJson(reader) ?: throw Util.unexpectedNull("colors", "colors", reader)
				}

				3 -> {
					createdAt =
						createdAtAdapter.fromJson(reader)
							?: throw Util.unexpectedNull("createdAt", "createdAt", reader)
				}

				4 -> {
					deletedAt = dateAdapter.fromJson(reader)
					deletedAtSet = true
				}

				5 -> {
					id =
						idAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
				}

				6 -> {
					role =
						roleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("role", "role", reader)
				}

				7 -> {
					routes =
						routesAdapter.fromJson(reader)
							?: throw Util.unexpectedNull("routes", "routes", reader)
				}

				8 -> {
					sort = sortAdapter.fromJson(reader)
						?: throw Util.unexpectedNull("sort", "sort", reader)
				}

				9 -> {
					sortIndex =
						sortIndexAdapter.fromJson(
							reader,
						) ?: throw Util.unexpectedNull("sortIndex", "sortIndex", reader)
				}

				10 -> {
					syncToken = syncTokenAdapter.fromJson(reader)
					syncTokenSet = true
				}

				11 -> {
					title = syncTokenAdapter.fromJson(reader)
					titleSet = true
				}

				12 -> {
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

		// Each assignment falls back to what the new List already holds, so its constructor
		// defaults fill every gap.
		return List().apply {
			this.acceptedAt = if (acceptedAtSet) acceptedAt else this.acceptedAt
			// The JSON key addedBy feeds the property order.
			this.order = if (addedBySet) addedBy else this.order
			// uuid goes first: the colors' setter stamps each color with the list's uuid.
			this.uuid = id ?: this.uuid
			this.colors = colors ?: this.colors
			this.createdAt = createdAt ?: this.createdAt
			this.deletedAt = if (deletedAtSet) deletedAt else this.deletedAt
			this.role = role ?: this.role
			this.routes = routes ?: this.routes
			this.sortMode = sort ?: this.sortMode
			this.sortIndex = sortIndex ?: this.sortIndex
			this.syncToken = if (syncTokenSet) syncToken else this.syncToken
			this.name = if (titleSet) title else this.name
			this.updatedAt = updatedAt ?: this.updatedAt
		}
	}

	override fun toJson(
		writer: JsonWriter,
		value_: List?,
	) {
		// A null List is refused rather than written as JSON null; Moshi's nullSafe() wrapper is
		// the way to allow it.
		val value = value_ ?: throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
		// Keys go out in the same order as options, each taken from its matching property.
		writer.beginObject()
		writer.name("acceptedAt")
		dateAdapter.toJson(writer, value.acceptedAt)
		writer.name("addedBy")
		addedByAdapter.toJson(writer, value.order)
		writer.name("colors")
		colorsAdapter.toJson(writer, value.colors)
		writer.name("createdAt")
		createdAtAdapter.toJson(writer, value.createdAt)
		writer.name("deletedAt")
		dateAdapter.toJson(writer, value.deletedAt)
		writer.name("id")
		idAdapter.toJson(writer, value.uuid)
		writer.name("role")
		roleAdapter.toJson(writer, value.role)
		writer.name("routes")
		routesAdapter.toJson(writer, value.routes)
		writer.name("sort")
		sortAdapter.toJson(writer, value.sortMode)
		writer.name("sortIndex")
		sortIndexAdapter.toJson(writer, value.sortIndex)
		writer.name("syncToken")
		syncTokenAdapter.toJson(writer, value.syncToken)
		writer.name("title")
		// name is written under the key title through the same string adapter as syncToken.
		syncTokenAdapter.toJson(writer, value.name)
		writer.name("updatedAt")
		createdAtAdapter.toJson(writer, value.updatedAt)
		writer.endObject()
	}

	override fun toString(): String = "GeneratedJsonAdapter(List)"
}
