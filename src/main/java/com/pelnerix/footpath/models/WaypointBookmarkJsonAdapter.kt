/*
 * Converts WaypointBookmark to and from a JSON object with ten keys; syncedAt is not among them.
 * The class is built through its no-argument constructor, so fromJson first gathers every value
 * into locals, then creates a WaypointBookmark and overwrites only what the JSON supplied. The
 * non-null fields id, title, geometry, createdAt and updatedAt reject an explicit JSON null but
 * keep their default when the key is missing. Each nullable field has a flag, so an explicit null
 * overrides the default while an absent key does not. toJson writes all ten keys in alphabetical
 * order.
 */
package com.pelnerix.footpath.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.util.Date

/**
 * ```
 * class WaypointBookmark {
 *   var id: String
 *
 *   var type: String? = null
 *
 *   var title: String
 *
 *   var notes: String? = null
 *
 *   var geometry: WaypointGeometry
 *
 *   var createdAt: Date
 *
 *   var updatedAt: Date
 *
 *   var acceptedAt: Date? = null
 *
 *   var deletedAt: Date? = null
 *
 *   @Transient
 *   var syncedAt: Date? = null
 *
 *   var userId: String? = null
 * }
 * ```
 */
@Suppress("DeprecatedCallableAddReplaceWith")
@OptIn(ExperimentalStdlibApi::class)
class WaypointBookmarkJsonAdapter(
    moshi: Moshi
) : JsonAdapter<WaypointBookmark>() {
    /**
     * Keys are in alphabetical order, and each index matches a branch in fromJson, so inserting a
     * key shifts every later index.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("acceptedAt", "createdAt", "deletedAt", "geometry",
            "id", "notes", "title", "type", "updatedAt", "userId")

    /**
     * Two Date adapters are kept: this nullable one for acceptedAt and deletedAt, and dateAdapter
     * for the two required timestamps.
     */
    private val nullableDateAdapter: JsonAdapter<Date?> = moshi.adapter<Date?>(Date::class.java, emptySet(),
            "acceptedAt")

    private val dateAdapter: JsonAdapter<Date> = moshi.adapter<Date>(Date::class.java, emptySet(), "createdAt")

    private val waypointGeometryAdapter: JsonAdapter<WaypointGeometry> =
            moshi.adapter<WaypointGeometry>(WaypointGeometry::class.java, emptySet(), "geometry")

    /**
     * Shared by id and title, while nullableStringAdapter serves notes, type and userId.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java, emptySet(), "id")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter<String?>(String::class.java, emptySet(),
            "notes")

    override fun toString(): String = "GeneratedJsonAdapter(${"WaypointBookmark"})"

    override fun fromJson(reader: JsonReader): WaypointBookmark {
        var acceptedAt: Date? = null
        var createdAt: Date? = null
        var deletedAt: Date? = null
        var geometry: WaypointGeometry? = null
        var id: String? = null
        var notes: String? = null
        var title: String? = null
        var type: String? = null
        var updatedAt: Date? = null
        var userId: String? = null
        // These flags tell a key sent as null apart from a key never sent, since both leave the
        // local null.
        var acceptedAtSet = false
        var deletedAtSet = false
        var notesSet = false
        var typeSet = false
        var userIdSet = false
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown keys are skipped along with their values; this includes syncedAt,
                    // which is not in options.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    acceptedAt = nullableDateAdapter.fromJson(reader)
                    acceptedAtSet = true
                }
                1 -> {
                    createdAt = dateAdapter.fromJson(reader)
                    // For a required field, an explicit null is an error, unlike a missing key,
                    // which is filled from the default below.
                    if (createdAt == null) {
                        throw Util.unexpectedNull("createdAt", "createdAt", reader)
                    }
                }
                2 -> {
                    deletedAt = nullableDateAdapter.fromJson(reader)
                    deletedAtSet = true
                }
                3 -> {
                    geometry = waypointGeometryAdapter.fromJson(reader)
                    if (geometry == null) {
                        throw Util.unexpectedNull("geometry", "geometry", reader)
                    }
                }
                4 -> {
                    id = stringAdapter.fromJson(reader)
                    if (id == null) {
                        throw Util.unexpectedNull("id", "id", reader)
                    }
                }
                5 -> {
                    notes = nullableStringAdapter.fromJson(reader)
                    notesSet = true
                }
                6 -> {
                    title = stringAdapter.fromJson(reader)
                    if (title == null) {
                        throw Util.unexpectedNull("title", "title", reader)
                    }
                }
                7 -> {
                    type = nullableStringAdapter.fromJson(reader)
                    typeSet = true
                }
                8 -> {
                    updatedAt = dateAdapter.fromJson(reader)
                    if (updatedAt == null) {
                        throw Util.unexpectedNull("updatedAt", "updatedAt", reader)
                    }
                }
                9 -> {
                    userId = nullableStringAdapter.fromJson(reader)
                    userIdSet = true
                }
            }
        }
        reader.endObject()
        // Example: an object holding only title Gate and notes null yields a fresh random id,
        // title Gate, notes null (because notesSet is true), type null from its default, and
        // createdAt and updatedAt at the moment of parsing.
        return WaypointBookmark().apply {
            // Every nullable field currently defaults to null, so the flags change the result only
            // if one of those defaults changes.
            this.acceptedAt = if (acceptedAtSet) acceptedAt else this.acceptedAt
            this.createdAt = createdAt ?: this.createdAt
            this.deletedAt = if (deletedAtSet) deletedAt else this.deletedAt
            this.geometry = geometry ?: this.geometry
            // A missing id keeps the UUID the constructor just drew, so each parse without an id
            // yields a different id.
            this.id = id ?: this.id
            this.notes = if (notesSet) notes else this.notes
            this.title = title ?: this.title
            this.type = if (typeSet) type else this.type
            this.updatedAt = updatedAt ?: this.updatedAt
            this.userId = if (userIdSet) userId else this.userId
        }
    }

    override fun toJson(writer: JsonWriter, value: WaypointBookmark?) {
        // Null input is refused; callers that may pass null wrap the adapter with nullSafe.
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("acceptedAt")
        // Nullable fields pass null straight to the writer, whose serializeNulls setting decides
        // whether the key appears.
        nullableDateAdapter.toJson(writer, value.acceptedAt)
        writer.name("createdAt")
        dateAdapter.toJson(writer, value.createdAt)
        writer.name("deletedAt")
        nullableDateAdapter.toJson(writer, value.deletedAt)
        writer.name("geometry")
        waypointGeometryAdapter.toJson(writer, value.geometry)
        writer.name("id")
        stringAdapter.toJson(writer, value.id)
        writer.name("notes")
        nullableStringAdapter.toJson(writer, value.notes)
        writer.name("title")
        stringAdapter.toJson(writer, value.title)
        writer.name("type")
        nullableStringAdapter.toJson(writer, value.type)
        writer.name("updatedAt")
        dateAdapter.toJson(writer, value.updatedAt)
        writer.name("userId")
        nullableStringAdapter.toJson(writer, value.userId)
        writer.endObject()
    }
}
