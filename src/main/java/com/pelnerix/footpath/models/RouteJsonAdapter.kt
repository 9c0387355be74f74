/*
 * Converts Route to and from a flat JSON object of fifteen keys, handing each value to a Moshi
 * adapter held as a field and built when the adapter is constructed. fromJson reads every key into
 * a local, then builds a default Route and copies across only what the JSON supplied; toJson
 * writes all fifteen keys in a fixed order. Date values go through two adapters of the same type,
 * and "notes", "title" and "userId" share one String adapter.
 */
package com.pelnerix.footpath.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.util.Date

/**
 * Maps Route to JSON. The server's keys map to Route's fields as the database columns do: "id"
 * to routeId, "title" to name, "notes" to description, "stats" to elevationStats, "metadata" to
 * deviceMetadata.
 */
class RouteJsonAdapter(moshi: Moshi) : JsonAdapter<Route>() {
    /**
     * The position of each key is the number selectName returns for it, so inserting or reordering
     * entries here shifts every branch in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "acceptedAt",
        "activityType",
        "createdAt",
        "deletedAt",
        "geometry",
        "id",
        "isSaved",
        "metadata",
        "notes",
        "place",
        "stats",
        "title",
        "routeType",
        "updatedAt",
        "userId"
    )

    /**
     * Serves both acceptedAt and deletedAt, in reading and in writing.
     */
    private val acceptedAtAdapter: JsonAdapter<Date> = moshi.adapter(
        java.util.Date::class.java, emptySet(), "acceptedAt"
    )
    private val activityTypeAdapter =
        moshi.adapter<ActivityType>(ActivityType::class.java, emptySet(), "activity")
    /**
     * Serves both createdAt and updatedAt.
     */
    private val createdAtAdapter =
        moshi.adapter<Date>(Date::class.java, emptySet(), "createdAt")
    private val geometryAdapter =
        moshi.adapter<RouteGeometry>(RouteGeometry::class.java, emptySet(), "geometry")
    private val idAdapter =
        moshi.adapter<String>(String::class.java, emptySet(), "id")
    private val isSavedAdapter =
        moshi.adapter<Boolean>(Boolean::class.java, emptySet(), "isSaved")
    private val metadataAdapter =
        moshi.adapter<DeviceMetadata>(DeviceMetadata::class.java, emptySet(), "metadata")
    /**
     * Serves notes, title and userId, the String keys whose JSON null is kept through set flags.
     */
    private val notesAdapter =
        moshi.adapter<String>(String::class.java, emptySet(), "notes")
    private val placeAdapter =
        moshi.adapter<Place>(Place::class.java, emptySet(), "place")
    private val statsAdapter =
        moshi.adapter<ElevationStats>(ElevationStats::class.java, emptySet(), "stats")
    private val routeTypeAdapter =
        moshi.adapter<RouteType>(RouteType::class.java, emptySet(), "type")

    override fun fromJson(reader: JsonReader): Route {

        // Flags exist only for the five keys whose JSON null is kept: acceptedAt, notes, title,
        // userId and deletedAt. For these a present null overwrites the default, while an absent
        // key leaves it.
        var acceptedAtSet = false
        var notesSet = false
        var titleSet = false
        var userIdSet = false
        var deletedAtSet = false

        // Every value starts null; for the other ten keys a null afterwards can only mean the key
        // was absent, since an explicit null throws when read.
        var acceptedAt: Date? = null
        var activity: ActivityType? = null
        var createdAt: Date? = null
        var deletedAt: Date? = null
        var geometry: RouteGeometry? = null
        var id: String? = null
        var isSaved: Boolean? = null
        var metadata: DeviceMetadata? = null
        var notes: String? = null
        var place: Place? = null
        var stats: ElevationStats? = null
        var title: String? = null
        var type: RouteType? = null
        var updatedAt: Date? = null
        var userId: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            // A key seen twice is read twice, and the later value replaces the earlier one.
            when (reader.selectName(options)) {
                0 -> {
                    acceptedAt = acceptedAtAdapter.fromJson(reader)
                    acceptedAtSet = true
                }

                // An explicit null throws a JsonDataException that names the property, the JSON
                // key and the reader's path.
                1 -> activity = activityTypeAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("activity", "activityType", reader)

                2 -> createdAt = createdAtAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("createdAt", "createdAt", reader)

                3 -> {
                    deletedAt = acceptedAtAdapter.fromJson(reader)
                    deletedAtSet = true
                }

                4 -> geometry = geometryAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("geometry", "geometry", reader)

                5 -> id = idAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("id", "id", reader)

                6 -> isSaved = isSavedAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("isSaved", "isSaved", reader)

                7 -> metadata = metadataAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("metadata", "metadata", reader)

                8 -> {
                    notes = notesAdapter.fromJson(reader)
                    notesSet = true
                }

                9 -> place = placeAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("place", "place", reader)

                10 -> stats = statsAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("stats", "stats", reader)

                11 -> {
                    title = notesAdapter.fromJson(reader)
                    titleSet = true
                }

                12 -> type = routeTypeAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("type", "routeType", reader)

                13 -> updatedAt = createdAtAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("updatedAt", "updatedAt", reader)

                14 -> {
                    userId = notesAdapter.fromJson(reader)
                    userIdSet = true
                }

                -1 -> {
                    // An index of -1 marks a key outside options; both name and value are consumed
                    // so the loop can move on to the next key.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Worked case: {"title":"Ridge","notes":null} gives name "Ridge" and description null,
        // since both flags are set, while routeId, userId and the other fields keep whatever
        // Route() gives them.
        val result = Route()
        // Fields absent from the JSON keep the instance's defaults
        result.acceptedAt = if (acceptedAtSet) acceptedAt else result.acceptedAt
        // The ?: falls back to the default because activity is null only when the key was missing.
        result.activityType = activity ?: result.activityType
        result.createdAt = createdAt ?: result.createdAt
        result.deletedAt = if (deletedAtSet) deletedAt else result.deletedAt
        result.geometry = geometry ?: result.geometry
        result.routeId = id ?: result.routeId
        result.isSaved = isSaved ?: result.isSaved
        result.deviceMetadata = metadata ?: result.deviceMetadata
        result.description = if (notesSet) notes else result.description
        result.place = place ?: result.place
        result.elevationStats = stats ?: result.elevationStats
        result.name = if (titleSet) title else result.name
        result.routeType = type ?: result.routeType
        result.updatedAt = updatedAt ?: result.updatedAt
        result.userId = if (userIdSet) userId else result.userId
        return result
    }

    override fun toJson(writer: JsonWriter, value: Route?) {
        // A null Route is rejected here; callers writing nullable values wrap this adapter with
        // nullSafe(), which handles the null before calling in.
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Keys are written in the same order as options, and each value goes through the adapter
        // that fromJson uses for that key.
        writer.beginObject()
        writer.name("acceptedAt")
        acceptedAtAdapter.toJson(writer, value.acceptedAt)
        writer.name("activityType")
        activityTypeAdapter.toJson(writer, value.activityType)
        writer.name("createdAt")
        createdAtAdapter.toJson(writer, value.createdAt)
        writer.name("deletedAt")
        acceptedAtAdapter.toJson(writer, value.deletedAt)
        writer.name("geometry")
        geometryAdapter.toJson(writer, value.geometry)
        writer.name("id")
        idAdapter.toJson(writer, value.routeId)
        writer.name("isSaved")
        isSavedAdapter.toJson(writer, value.isSaved)
        writer.name("metadata")
        metadataAdapter.toJson(writer, value.deviceMetadata)
        writer.name("notes")
        notesAdapter.toJson(writer, value.description)
        writer.name("place")
        placeAdapter.toJson(writer, value.place)
        writer.name("stats")
        statsAdapter.toJson(writer, value.elevationStats)
        writer.name("title")
        notesAdapter.toJson(writer, value.name)
        writer.name("routeType")
        routeTypeAdapter.toJson(writer, value.routeType)
        writer.name("updatedAt")
        createdAtAdapter.toJson(writer, value.updatedAt)
        writer.name("userId")
        notesAdapter.toJson(writer, value.userId)
        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(Route)"
    }

}
