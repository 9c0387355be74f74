/*
 * Holds one route, recorded or entered, together with its metadata; Moshi serializes it with some
 * fields renamed and the transient ones left out. Geometry can come from encoded polyline strings,
 * from segment summaries, or from raw track segments. The paths property returns the stored list
 * and falls back to the processed segment points only when that list is empty. Setting
 * encodedPaths or segmentSummaries replaces the stored list, and summaries kept as raw JSON in
 * encodedSegments are decoded lazily, once, on first read. Equality and hashing depend only on
 * uuid.
 */
package com.pelnerix.footpath.models

import android.os.Build
import com.pelnerix.footpath.api.listJsonAdapter
import com.pelnerix.footpath.tracks.processedPoints
import com.mapbox.geojson.Point
import com.mapbox.geojson.utils.PolylineUtils
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlin.collections.List

@JsonClass(generateAdapter = true)
class Track {
    /**
     * Each new instance gets its own random UUID, which equals and hashCode rely on.
     */
    var uuid = UUID.randomUUID().toString()

    @Json(name = "activityType")
    var activity: ActivityType = ActivityType.Unknown

    @Json(name = "routeType")
    var type: RouteType = RouteType.Unknown

    var trackName: String? = null
    var userId: String? = null
    var routeId: String? = null

    // Segment summaries as JSON, decoded on first access of segmentSummaries
    @Transient
    var encodedSegments: String? = null

    // Comma-separated encoded polylines, one per path
    var encodedPaths: String
        get() = _paths.joinToString(",") { PolylineUtils.encode(it, 5) }
        set(value) {
            // The precision of 5 must match the getter's encoding, or the decoded coordinates
            // would be scaled by a power of ten.
            val polylines = value.split(",")
            _paths = polylines.map { PolylineUtils.decode(it, 5) }
        }

    var acceptedAt: Date? = null
    var startTime: Date? = null

    @Transient
    private var _paths: List<List<Point>> = listOf()

    // Falls back to the points of the segments when no paths are stored
    val paths: List<List<Point>>
        get() {
            // An empty stored list, including one that was never set, falls through to the
            // trackPoints segments.
            if (_paths.isNotEmpty()) return _paths
            return trackPoints
                .map { segment -> segment.processedPoints().map { point -> point.coordinate } }
        }

    @Json(name = "segments")
    var segmentSummaries: List<TrackSegmentSummary> = listOf()
        get() {
            // segmentsLoaded stops the decode from being retried when the JSON yields null or an
            // empty list.
            if (field.isEmpty() && !segmentsLoaded && encodedSegments != null) {
                val adapter = TrackSegmentSummary.listJsonAdapter
                // This writes the backing field directly and skips the setter, so decoded
                // summaries do not fill _paths; a null result leaves the list empty.
                adapter.fromJson(encodedSegments)?.let {
                    field = it
                }
                segmentsLoaded = true
            }
            return field
        }
        set(segments) {
            field = segments
            // Each summary's coordinates become one path, replacing any paths set through
            // encodedPaths.
            _paths = segments.map { it.coordinates }
        }

    var stats: TrackStats = TrackStats()
    var place: Place = Place()

    @Transient
    var trackPoints: MutableList<TrackSegment> = mutableListOf()

    var deviceMetadata: DeviceMetadata
    var deletedAt: Date? = null
    var formatVersion = 3

    @Json(name = "userEntered")
    var isUserEntered: Boolean = false
    var externalId: String? = null

    var endTime: Date? = null

    @Json(name = "originalFileUrl")
    var rawDataRemoteUrl: String? = null

    var title: String? = null

    var updatedAt = Date()
    var createdAt = Date()

    @Transient
    var locallyModifiedAt: Date? = null

    var isSaved: Boolean = false

    @Transient
    private var segmentsLoaded: Boolean = false

    /**
     * Reads through paths, so it may trigger the trackPoints fallback; it is null when there are
     * no paths or the first path is empty.
     */
    val firstPoint: Point? get() = paths.firstOrNull()?.firstOrNull()

    init {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        val modelName =
            if (model.startsWith(manufacturer)) {
                model
            } else {
                "$manufacturer $model"
            }

        deviceMetadata =
            DeviceMetadata(
                device = modelName,
                appId = "com.pelnerix.footpath",
                appVersion = "2.0.2/1302",
                platform = "Android",
                platformVersion = Build.VERSION.RELEASE,
                timezone = TimeZone.getDefault().id,
                locale = Locale.getDefault().toString(),
            )
    }

    /**
     * Any object that is not a Track compares unequal, because the safe cast yields null.
     */
    override fun equals(other: Any?): Boolean = uuid == (other as? Track)?.uuid

    override fun hashCode(): Int = uuid.hashCode()

    companion object
}
