/*
 * Models a route whose geometry is stored as two encoded polylines, with the decoded point lists
 * cached in memory. Setting coordinates re-encodes the precise polyline, stores the line length
 * and reclassifies the route as point-to-point, loop or out-and-back. Setting screenPoints
 * re-encodes the coarse polyline and rebuilds the elevation statistics. The caches are transient,
 * so only the encoded strings reach JSON, and equality rests on routeId alone.
 */
package com.pelnerix.footpath.models

import android.graphics.PointF
import android.os.Build
import com.pelnerix.footpath.api.from
import com.pelnerix.footpath.api.toDouble
import com.pelnerix.footpath.utils.GeoLines
import com.mapbox.geojson.Point
import com.mapbox.geojson.utils.PolylineUtils
import com.squareup.moshi.JsonClass
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlin.collections.List
import kotlin.math.round

@JsonClass(generateAdapter = true)
class Route {
    var routeId: String = UUID.randomUUID().toString()
    var name: String? = null
    var description: String? = null
    var userId: String? = null
    var routeType: RouteType = RouteType.Unknown
    var activityType: ActivityType = ActivityType.Unknown

    @Transient
    private var coordinatesCache: List<Point>? = null

    @Transient
    private var screenPointsCache: List<PointF>? = null

    var geometry: RouteGeometry = RouteGeometry()

    var elevationStats: ElevationStats = ElevationStats()

    var place: Place = Place()
    var deletedAt: Date? = null
    var acceptedAt: Date? = null

    /**
     * The device name does not repeat the maker: with maker "Maker", a model of "Maker X1" stays
     * as it is, while a model of "X1" becomes "Maker X1".
     */
    var deviceMetadata = DeviceMetadata(
        if (Build.MODEL.contains(Build.MANUFACTURER)) Build.MODEL
            else "${Build.MANUFACTURER} ${Build.MODEL}",
        "com.pelnerix.footpath",
        "2.0.2/1302",
        "Android",
        Build.VERSION.RELEASE,
        TimeZone.getDefault().id,
        Locale.getDefault().toString()
    )

    @Transient
    var locallyModifiedAt: Date? = null
    var createdAt: Date
    var updatedAt: Date
    var isSaved: Boolean = false

    init {
        createdAt = Date()
        updatedAt = Date()
    }

    /** Source of truth. This polyline has 5 digit accuracy (~1m). */
    var coordinates: List<Point>
        get() {
            // Decodes once and caches the result. With no polyline it returns an empty list
            // without caching, so a polyline set later is still picked up. Changing
            // geometry.polyline directly does not clear a cache that already exists.
            if (coordinatesCache == null)
                geometry.polyline?.let {
                    coordinatesCache = PolylineUtils.decode(it, 5)
                } ?: return emptyList()

            return coordinatesCache!!
        }
        set(coords) {
            coordinatesCache = coords
            geometry.polyline = PolylineUtils.encode(coords, 5)
            // Runs after the cache is set, so classification reads the new points without decoding
            // them.
            this.classifyRoute()
        }

    /**
     * Cached screen points, decoded as lon/lat.
     * This polyline has 3 digit accuracy (~110m).
     */
    var screenPoints: List<PointF>
        get() {
            if (screenPointsCache == null) {
                geometry.elevationPolyline?.let {
                    val coords = PolylineUtils.decode(it, 3)
                    screenPointsCache = coords.map {
                        PointF(it.longitude().toFloat(), it.latitude().toFloat())
                    }

                    // NB: Check if points were flipped at decode and re-flip them.
                    if (coords.isNotEmpty()) {
                        val lonMin = coords.first().longitude()
                        val lonMax = coords.last().longitude()
                        val latMin = coords.first().latitude()
                        val latMax = coords.last().latitude()
                        // For example, a first point of lon 0, lat 0 and a last point of lon 0,
                        // lat 1.0 fail the longitude test, and the latitude span rounds to 1, so
                        // the points are swapped and x is taken from latitude.
                        if (!(lonMax > lonMin && round(lonMax - lonMin) == 1.0) &&
                            latMax > latMin && round(latMax - latMin) == 1.0)
                            screenPointsCache = coords.map {
                                PointF(it.latitude().toFloat(), it.longitude().toFloat())
                            }
                    }
                } ?: return emptyList()
            }

            return screenPointsCache!!
        }
        set(points) {
            screenPointsCache = points
            geometry.elevationPolyline = PolylineUtils.encode(points.toDouble(), 3)
            // Reads the getter, which returns the full-precision points just cached, not the
            // 3-digit values that were stored.
            elevationStats = ElevationStats.from(elevationStats.distance, this.screenPoints)
        }

    fun classifyRoute() {
        elevationStats.distance = GeoLines.lineLength(coordinates)

        val coordinates = coordinates
        // A route with fewer than two points is point-to-point. If the total exceeds 200 and start
        // and end lie within 100, the route is out-and-back when its quarter and three-quarter
        // points are also within 100; otherwise it is a loop. A midpoint that cannot be found
        // falls back to the start point.
        routeType = if (coordinates.size < 2)
            RouteType.PointToPoint
        else {
            val totalDistance = GeoLines.lineLength(coordinates)
            val startPoint = coordinates.first()
            val nearStartPoint = GeoLines.pointAlongLine(coordinates,
                totalDistance * 0.25)?.point ?: startPoint
            val nearEndPoint = GeoLines.pointAlongLine(coordinates,
                totalDistance * 0.75)?.point ?: startPoint
            val endPoint = coordinates.last()

            // Routes of 200m or less are always point-to-point.
            if (totalDistance > 200
                    && GeoLines.distanceMeters(startPoint, endPoint) < 100) {
                if (GeoLines.distanceMeters(nearStartPoint, nearEndPoint) < 100)
                    RouteType.OutAndBack
                else
                    RouteType.Loop
            } else
                RouteType.PointToPoint
        }
    }

    fun recomputeElevation() {
        elevationStats = ElevationStats.from(elevationStats.distance, screenPoints)
    }

    /**
     * Two copies with the same routeId count as the same key in sets and maps, whatever their
     * other fields hold.
     */
    override fun equals(other: Any?): Boolean = routeId == (other as? Route)?.routeId

    override fun hashCode(): Int = routeId.hashCode()

    companion object
}
