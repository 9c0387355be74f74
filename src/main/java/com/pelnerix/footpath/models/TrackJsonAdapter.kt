/*
 * Converts Track objects to and from JSON with Moshi, using 22 keys that mostly differ in name
 * from the Track properties they fill. fromJson walks the object once and matches each key by its
 * position in the options list. It reads each value through one of the delegate adapters built in
 * the constructor and holds it in a local. Only after the closing brace does it copy those locals
 * onto a newly constructed Track, so any key absent from the input keeps that Track's default.
 * toJson writes the same 22 keys back, in the same order as the options list.
 */
package com.pelnerix.footpath.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.util.Date
import kotlin.collections.List

/**
 * The Moshi instance is a plain constructor parameter, not a property, so it is used only to look
 * up the delegate adapters below and is not kept afterwards.
 */
class TrackJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<Track>() {
    /**
     * A name's position in this list is the index selectName returns, and the when branches in
     * fromJson are numbered to match. Insert or reorder a name only together with renumbering
     * those branches. Most keys differ from the property they fill: activityType fills activity,
     * userEntered fills isUserEntered, segments fills segmentSummaries, routeType fills type, id
     * fills uuid, notes fills trackName, polylines fills encodedPaths, metadata fills
     * deviceMetadata, processingVersion fills formatVersion, originalFileUrl fills
     * rawDataRemoteUrl, startTimestamp fills startTime and endTimestamp fills endTime, as the
     * database row has them.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of(
            "acceptedAt",
            "activityType",
            "createdAt",
            "deletedAt",
            "endTimestamp",
            "id",
            "isSaved",
            "userEntered",
            "metadata",
            "notes",
            "place",
            "polylines",
            "processingVersion",
            "originalFileUrl",
            "routeId",
            "segments",
            "startTimestamp",
            "stats",
            "title",
            "routeType",
            "updatedAt",
            "userId",
        )

    /**
     * Shared by the four nullable date keys, acceptedAt, deletedAt, endTimestamp and
     * startTimestamp, in both directions; the third argument is the field name Moshi puts in its
     * message if the lookup fails.
     */
    private val dateAdapter: JsonAdapter<Date> = moshi.adapter(
        Date::class.java,
        kotlin.collections.emptySet(),
        "acceptedAt",
    )
    private val activityTypeAdapter: JsonAdapter<ActivityType> = moshi.adapter(
        ActivityType::class.java,
        kotlin.collections.emptySet(),
        "activity",
    )
    /**
     * A second Date adapter, used only for the required keys createdAt and updatedAt, so in
     * fromJson the nullable dates and the required dates go through different adapter fields.
     */
    private val createdAtAdapter: JsonAdapter<Date> = moshi.adapter(
        Date::class.java,
        kotlin.collections.emptySet(),
        "createdAt",
    )
    /**
     * Reads and writes both id and polylines, the two required string keys; the nullable string
     * keys go through notesAdapter instead.
     */
    private val idAdapter: JsonAdapter<String> = moshi.adapter(
        String::class.java,
        kotlin.collections.emptySet(),
        "id",
    )
    /**
     * Serves both isSaved and userEntered, in reading and in writing.
     */
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(
        Boolean::class.java,
        kotlin.collections.emptySet(),
        "isSaved",
    )
    private val metadataAdapter: com.squareup.moshi.JsonAdapter<DeviceMetadata> = moshi
        .adapter(DeviceMetadata::class.java, emptySet(), "metadata")
    /**
     * Used for all five nullable string keys: notes, originalFileUrl, routeId, title and userId.
     */
    private val notesAdapter: com.squareup.moshi.JsonAdapter<String> = moshi.adapter(
        String::class.java,
        emptySet(),
        "notes",
    )
    private val placeAdapter: com.squareup.moshi.JsonAdapter<Place> = moshi
        .adapter(Place::class.java, emptySet(), "place")
    private val processingVersionAdapter: com.squareup.moshi.JsonAdapter<Int> = moshi.adapter(
        Int::class.java,
        emptySet(),
        "processingVersion",
    )
    /**
     * Built from the parameterized type List<TrackSegmentSummary>, so Moshi supplies a list
     * adapter that reads or writes each array element as a TrackSegmentSummary.
     */
    private val segmentSummariesAdapter: com.squareup.moshi.JsonAdapter<List<TrackSegmentSummary>> =
        moshi.adapter(
            Types.newParameterizedType(List::class.java, TrackSegmentSummary::class.java),
            emptySet(),
            "segmentSummaries",
        )
    private val statsAdapter: com.squareup.moshi.JsonAdapter<TrackStats> = moshi
        .adapter(TrackStats::class.java, emptySet(), "stats")
    private val routeTypeAdapter: com.squareup.moshi.JsonAdapter<RouteType> = moshi
        .adapter(RouteType::class.java, emptySet(), "type")

    /**
     * Keys fall into two kinds. Required keys throw Util.unexpectedNull when their value is JSON
     * null. Nullable keys set a Set flag so that an explicit null can be told apart from an absent
     * key. Neither kind throws when its key is missing; the property then keeps the default from
     * Track(). Example: {"id":"a","notes":null,"x":1} gives uuid a and trackName null, skips x,
     * and leaves every other property at its default.
     */
    override fun fromJson(reader: JsonReader): Track? {
        var acceptedAt: Date? = null
        // The local is null both before its key is seen and after a JSON null is read; only this
        // flag tells the two cases apart when the Track is built.
        var acceptedAtSet = false
        var activity: ActivityType? = null
        var createdAt: Date? = null
        var deletedAt: Date? = null
        var deletedAtSet = false
        var endTimestamp: Date? = null
        var endTimestampSet = false
        var id: String? = null
        var isSaved: Boolean? = null
        var userEntered: Boolean? = null
        var metadata: DeviceMetadata? = null
        var notes: String? = null
        var notesSet = false
        var place: Place? = null
        var polylines: String? = null
        var processingVersion: Int? = null
        var originalFileUrl: String? = null
        var originalFileUrlSet = false
        var routeId: String? = null
        var routeIdSet = false
        var segments: List<TrackSegmentSummary>? = null
        var startTimestamp: Date? = null
        var startTimestampSet = false
        var stats: TrackStats? = null
        var title: String? = null
        var titleSet = false
        var type: RouteType? = null
        var updatedAt: Date? = null
        var userId: String? = null
        var userIdSet = false
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns the key's index in options, or -1 for a name not in the list; if
            // a key appears twice, the later value overwrites the earlier local.
            when (reader.selectName(options)) {
                0 -> {
                    acceptedAt = dateAdapter.fromJson(reader)
                    acceptedAtSet = true
                }

                1 -> {
                    activity = activityTypeAdapter.fromJson(reader)
                    if (activity == null) {
                        // The first argument is the Track property and the second is the JSON key,
                        // so the resulting JsonDataException names both activity and activityType.
                        throw Util.unexpectedNull(
                            "activity",
                            "activityType",
                            reader,
                        )
                    }
                }

                2 -> {
                    createdAt = createdAtAdapter.fromJson(reader)
                    if (createdAt
                        == null
                    ) {
                        throw Util.unexpectedNull(
                            "createdAt",
                            "createdAt",
                            reader,
                        )
                    }
                }

                3 -> {
                    deletedAt = dateAdapter.fromJson(reader)
                    deletedAtSet = true
                }

                4 -> {
                    endTimestamp = dateAdapter.fromJson(reader)
                    endTimestampSet = true
                }

                5 -> {
                    id = idAdapter.fromJson(reader)
                    if (id == null) {
                        throw Util.unexpectedNull(
                            "id",
                            "id",
                            reader,
                        )
                    }
                }

                6 -> {
                    isSaved = booleanAdapter.fromJson(reader)
                    if (isSaved
                        == null
                    ) {
                        throw Util.unexpectedNull(
                            "isSaved",
                            "isSaved",
                            reader,
                        )
                    }
                }

                7 -> {
                    // Reuses booleanAdapter; the value ends up in isUserEntered, not in a property
                    // named userEntered.
                    userEntered = booleanAdapter.fromJson(reader)
                    if (userEntered
                        == null
                    ) {
                        throw Util.unexpectedNull(
                            "isUserEntered",
                            "userEntered",
                            reader,
                        )
                    }
                }

                8 -> {
                    metadata = metadataAdapter.fromJson(reader)
                    if (metadata == null) {
                        throw Util.unexpectedNull(
                            "metadata",
                            "metadata",
                            reader,
                        )
                    }
                }

                9 -> {
                    notes = notesAdapter.fromJson(reader)
                    notesSet = true
                }

                10 -> {
                    place = placeAdapter.fromJson(reader)
                    if (place == null) {
                        throw Util.unexpectedNull(
                            "place",
                            "place",
                            reader,
                        )
                    }
                }

                11 -> {
                    // polylines is read with the same String adapter as id, and like id it rejects
                    // a JSON null.
                    polylines = idAdapter.fromJson(reader)
                    if (polylines == null) {
                        throw Util.unexpectedNull(
                            "polylines",
                            "polylines",
                            reader,
                        )
                    }
                }

                12 -> {
                    processingVersion = processingVersionAdapter.fromJson(reader)
                    if (processingVersion
                        == null
                    ) {
                        throw Util.unexpectedNull(
                            "processingVersion",
                            "processingVersion",
                            reader,
                        )
                    }
                }

                13 -> {
                    // originalFileUrl, routeId, title and userId also go through notesAdapter and
                    // carry Set flags, so each of them may be explicitly null.
                    originalFileUrl = notesAdapter.fromJson(reader)
                    originalFileUrlSet = true
                }

                14 -> {
                    routeId = notesAdapter.fromJson(reader)
                    routeIdSet = true
                }

                15 -> {
                    segments = segmentSummariesAdapter.fromJson(reader)
                    if (segments
                        == null
                    ) {
                        throw Util.unexpectedNull(
                            "segmentSummaries",
                            "segments",
                            reader,
                        )
                    }
                }

                16 -> {
                    startTimestamp = dateAdapter.fromJson(reader)
                    startTimestampSet = true
                }

                17 -> {
                    stats = statsAdapter.fromJson(reader)
                    if (stats == null) {
                        throw Util.unexpectedNull(
                            "stats",
                            "stats",
                            reader,
                        )
                    }
                }

                18 -> {
                    title = notesAdapter.fromJson(reader)
                    titleSet = true
                }

                19 -> {
                    type = routeTypeAdapter.fromJson(reader)
                    if (type == null) {
                        throw Util.unexpectedNull(
                            "type",
                            "routeType",
                            reader,
                        )
                    }
                }

                20 -> {
                    // updatedAt reuses createdAtAdapter and, like createdAt, rejects a JSON null.
                    updatedAt = createdAtAdapter.fromJson(reader)
                    if (updatedAt
                        == null
                    ) {
                        throw Util.unexpectedNull(
                            "updatedAt",
                            "updatedAt",
                            reader,
                        )
                    }
                }

                21 -> {
                    userId = notesAdapter.fromJson(reader)
                    userIdSet = true
                }

                -1 -> {
                    // selectName does not consume an unmatched name, so the name and then its
                    // value are skipped here to leave the reader at the next key; unknown keys are
                    // ignored, not rejected.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        // Consumes the closing brace so the reader is positioned after this object for whatever
        // the caller reads next.
        reader.endObject()
        // Starts from a default Track and overwrites only what was read, which needs Track to have
        // a no-argument constructor and settable properties.
        return Track().let {
            // A property with a Set flag takes the read value even when that value is null, so a
            // JSON null for acceptedAt replaces the default with null.
            it.acceptedAt = if (acceptedAtSet) acceptedAt else it.acceptedAt
            // Required properties are copied only when non-null; after the checks above, that
            // happens only when the key appeared in the input.
            it.activity = if (activity != null) activity else it.activity
            it.createdAt = if (createdAt != null) createdAt else it.createdAt
            it.deletedAt = if (deletedAtSet) deletedAt else it.deletedAt
            it.endTime = if (endTimestampSet) endTimestamp else it.endTime
            it.uuid = if (id != null) id else it.uuid
            it.isSaved = if (isSaved != null) isSaved else it.isSaved
            it.isUserEntered = if (userEntered != null) userEntered else it.isUserEntered
            it.deviceMetadata = if (metadata != null) metadata else it.deviceMetadata
            it.trackName = if (notesSet) notes else it.trackName
            it.place = if (place != null) place else it.place
            it.encodedPaths = if (polylines != null) polylines else it.encodedPaths
            it.formatVersion =
                if (processingVersion != null) processingVersion else it.formatVersion
            it.rawDataRemoteUrl = if (originalFileUrlSet) originalFileUrl else it.rawDataRemoteUrl
            it.routeId = if (routeIdSet) routeId else it.routeId
            it.segmentSummaries = if (segments != null) segments else it.segmentSummaries
            it.startTime = if (startTimestampSet) startTimestamp else it.startTime
            it.stats = if (stats != null) stats else it.stats
            it.title = if (titleSet) title else it.title
            it.type = if (type != null) type else it.type
            it.updatedAt = if (updatedAt != null) updatedAt else it.updatedAt
            it.userId = if (userIdSet) userId else it.userId
            it
        }
    }

    override fun toJson(
        writer: JsonWriter,
        value: Track?,
    ) {
        // Only a non-null Track is accepted; the message points to nullSafe(), which handles a
        // null value before this method is reached.
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Every key is written without any condition, with the same names fromJson matches and in
        // the order of the options list.
        writer.beginObject()
        writer.name("acceptedAt")
        dateAdapter.toJson(writer, value.acceptedAt)
        writer.name("activityType")
        activityTypeAdapter.toJson(writer, value.activity)
        writer.name("createdAt")
        createdAtAdapter.toJson(writer, value.createdAt)
        writer.name("deletedAt")
        dateAdapter.toJson(writer, value.deletedAt)
        writer.name("endTimestamp")
        dateAdapter.toJson(writer, value.endTime)
        writer.name("id")
        idAdapter.toJson(writer, value.uuid)
        writer.name("isSaved")
        booleanAdapter.toJson(writer, value.isSaved)
        writer.name("userEntered")
        booleanAdapter.toJson(writer, value.isUserEntered)
        writer.name("metadata")
        metadataAdapter.toJson(writer, value.deviceMetadata)
        writer.name("notes")
        notesAdapter.toJson(writer, value.trackName)
        writer.name("place")
        placeAdapter.toJson(writer, value.place)
        writer.name("polylines")
        // encodedPaths goes out under polylines through idAdapter, matching how fromJson reads
        // that key.
        idAdapter.toJson(writer, value.encodedPaths)
        writer.name("processingVersion")
        processingVersionAdapter.toJson(writer, value.formatVersion)
        writer.name("originalFileUrl")
        notesAdapter.toJson(writer, value.rawDataRemoteUrl)
        writer.name("routeId")
        notesAdapter.toJson(writer, value.routeId)
        writer.name("segments")
        segmentSummariesAdapter.toJson(writer, value.segmentSummaries)
        writer.name("startTimestamp")
        dateAdapter.toJson(writer, value.startTime)
        writer.name("stats")
        statsAdapter.toJson(writer, value.stats)
        writer.name("title")
        notesAdapter.toJson(writer, value.title)
        writer.name("routeType")
        routeTypeAdapter.toJson(writer, value.type)
        writer.name("updatedAt")
        createdAtAdapter.toJson(writer, value.updatedAt)
        writer.name("userId")
        notesAdapter.toJson(writer, value.userId)
        writer.endObject()
    }

    /**
     * Returns a fixed label naming the adapted type.
     */
    override fun toString(): String {
        return "GeneratedJsonAdapter(Track)"
    }
}
