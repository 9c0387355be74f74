/*
 * Keeps an index of Mapbox offline regions keyed by route id and basemap style key, and creates,
 * looks up and deletes them. Building the class starts a listing of stored regions. loadRegions
 * turns such a list into the index by reading each region's JSON metadata. downloadTilesForRoute
 * writes that same metadata, stores the new region in the index, and the other methods read or
 * remove index entries.
 */
package com.pelnerix.footpath.offline

import android.annotation.SuppressLint
import android.content.Context
import com.pelnerix.footpath.analytics.Analytics
import com.pelnerix.footpath.analytics.Analytics.AnalyticsEvent
import com.pelnerix.footpath.map.MapBasemap
import com.pelnerix.footpath.models.Route
import com.pelnerix.footpath.utils.CalendarDate
import com.mapbox.geojson.LineString
import com.mapbox.geojson.MultiLineString
import com.mapbox.geojson.Point
import com.mapbox.geojson.utils.PolylineUtils
import com.mapbox.mapboxsdk.offline.OfflineGeometryRegionDefinition
import com.mapbox.mapboxsdk.offline.OfflineRegion
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlin.coroutines.suspendCoroutine
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.tan
import org.json.JSONObject
import timber.log.Timber
import java.nio.charset.Charset

class OfflineManager(
    private val context: Context,
) {
    /**
     * Holds one region per (route id, style) pair. It is declared before offlineManager so it
     * exists when that initializer runs, and loadRegions replaces it whole rather than merging.
     */
    private var regions = mutableMapOf<Pair<String, String>, OfflineRegion>()

    private val offlineManager = com.mapbox.mapboxsdk.offline.OfflineManager.getInstance(context).apply {
        listOfflineRegions(ListRegionsCallback(this@OfflineManager))
    }

    companion object {
        /**
         * Null until it is set.
         */
        @SuppressLint("StaticFieldLeak")
        @JvmStatic
        var instance: OfflineManager? = null

        /**
         * Builds a fresh index from listed regions. A region whose metadata fails to parse, or
         * lacks id or style, is reported to analytics and deleted. A later region with an already
         * seen pair is deleted, so the first one listed wins. Deletions are launched without
         * waiting for them.
         */
        fun loadRegions(self: OfflineManager, regions: Array<OfflineRegion>) {
            val offlineRegions = mutableMapOf<Pair<String, String>, OfflineRegion>()
            for (region in regions) {
                try {
                    val json = JSONObject(String(region.metadata, Charset.defaultCharset()))
                    val id = json.getString("id")
                    val style = json.getString("style")

                    // Start deletion task for duplicate regions
                    if (offlineRegions.containsKey(Pair(id, style))) {
                        GlobalScope.launch {
                            Timber.d("deleting duplicate region $id, $style")
                            region.deleteRegion()
                        }
                        continue
                    }

                    offlineRegions[Pair(id, style)] = region
                    Timber.d("loading region ${region.id}: $id, $style")
                } catch (e: Throwable) {
                    Timber.e("Error loading region, deleting")
                    Analytics.logEventWithMessage(AnalyticsEvent.OfflineManagerError, e.message)

                    GlobalScope.launch {
                        region.deleteRegion()
                    }
                }
            }

            self.regions = offlineRegions
        }
    }

    /**
     * Deletes every region of the route, whatever its style. A region that fails to delete stays
     * in the map, and only the last failure goes into the summary event, whose total_packs is the
     * count left afterwards.
     */
    suspend fun deleteRegionsForRoute(route: Route) {
        var lastError: Error? = null
        // filter copies the matching keys into a list, so removing entries from regions inside the
        // loop is not iterating the map itself.
        for (key in regions.keys.filter { it.first == route.routeId }) {
            val region = regions[key]!!
            try {
                region.deleteRegion()
                regions.remove(key)
            } catch (error: Error) {
                Timber.e("unable to delete region ${error.localizedMessage}")
                lastError = error
                Analytics.logEventWithMessage(AnalyticsEvent.OfflineManagerError, error.message)
            }
        }

        Analytics.logEventWithDetails(
            AnalyticsEvent.OfflineManagerDownloadRemove,
            lastError,
            mapOf("id" to route.routeId, "total_packs" to regions.size)
        )
    }

    /**
     * Suspends until Mapbox creates the region, then stores it under (routeId, style key),
     * replacing any earlier entry with that key.
     */
    suspend fun downloadTilesForRoute(route: Route, basemap: MapBasemap): OfflineRegion {
        val routeId = route.routeId
        val style = basemap.identifier.key

        // Only the simplified points shape the region, but the zoom search below uses all the
        // original coordinates.
        val simplifiedPoints = PolylineUtils.simplify(route.coordinates, 0.001)

        // The route plus four diagonally offset copies widen the downloaded area
        val simplifiedLine = LineString.fromLngLats(simplifiedPoints)
        val simplified1 = LineString.fromLngLats(simplifiedPoints.map {
            Point.fromLngLat(it.longitude() - 0.0036000003600000358, it.latitude() - 0.0036000003600000358)
        })
        val simplified2 = LineString.fromLngLats(simplifiedPoints.map {
            Point.fromLngLat(it.longitude() + 0.0036000003600000358, it.latitude() - 0.0036000003600000358)
        })
        val simplified3 = LineString.fromLngLats(simplifiedPoints.map {
            Point.fromLngLat(it.longitude() - 0.0036000003600000358, it.latitude() + 0.0036000003600000358)
        })
        val simplified4 = LineString.fromLngLats(simplifiedPoints.map {
            Point.fromLngLat(it.longitude() + 0.0036000003600000358, it.latitude() + 0.0036000003600000358)
        })
        val multiLine = MultiLineString.fromLineStrings(listOf(simplifiedLine, simplified1, simplified2, simplified3, simplified4))

        // Lower the max zoom until the route's points cover at most 50 tiles
        var zoom = 15.0
        // Each pass counts tile keys for every point at every zoom from 0 to the current max. It
        // stops at the first max giving 50 or fewer, and that max becomes the region's max zoom.
        while (true) {
            val tiles = mutableSetOf<CalendarDate>()
            for (point in route.coordinates) {
                for (z in 0..zoom.toInt()) {
                    // This shadows the outer zoom: it is the level being counted, not the
                    // candidate max.
                    val zoom = z.toDouble()
                    val latRad = point.latitude() * Math.PI / 180.0
                    // Web Mercator tile column, for example longitude 0 at zoom 1 gives 180/360*2
                    // = 1, so x = 1.
                    val x = floor((point.longitude() + 180.0) / 360.0 * 2.0.pow(zoom))
                    // Tile row: at latitude 0, ln(0 + 1) = 0, so y = floor(1/2 * 2^zoom), which is
                    // 1 at zoom 1.
                    val y = floor(
                        (1.0 - (ln(tan(latRad) + 1.0 / cos(latRad)) / Math.PI)) / 2.0 * 2.0.pow(
                            zoom
                        )
                    )
                    tiles.add(CalendarDate(x.toInt(), y.toInt(), zoom.toInt()))
                }
            }

            if (tiles.size > 50) {
                zoom -= 1
            } else {
                break
            }
        }

        // Writes the id and style keys that loadRegions, routeId and styleId read back. An
        // encoding failure is only logged.
        var metadata = byteArrayOf()
        try {
            val json = JSONObject()
            json.put("id", routeId)
            json.put("style", style)
            val jsonString = json.toString()
            metadata = jsonString.toByteArray(Charset.defaultCharset())
        } catch (exception: Exception) {
            Timber.e("Failed to encode metadata ${exception.localizedMessage}")
        }

        // The region spans zoom 0 up to the chosen max, and the screen density sets the pixel
        // ratio of the tiles.
        val definition = OfflineGeometryRegionDefinition(
            basemap.url,
            multiLine,
            0.0,
            zoom,
            context.resources.displayMetrics.density
        )

        val region: OfflineRegion = suspendCoroutine { cont ->
            offlineManager.createOfflineRegion(
                definition,
                metadata,
                CreateRegionCallback(cont)
            )
        }
        region.setDownloadState(1)

        regions[Pair(routeId, style)] = region

        Analytics.logEvent(
            AnalyticsEvent.OfflineManagerDownloadStart,
            mapOf("id" to routeId, "style" to style, "total_packs" to regions.size)
        )

        return region
    }

    /**
     * Lists the distinct route ids in the map's order, without the "*" entry.
     */
    val routeIds: List<String>
        get() {
        val keys = mutableSetOf<String>()
        for (key in regions.keys) {
            keys.add(key.first)
        }
        keys.remove("*")
        return keys.toList()
    }

    /**
     * Returns the region of whichever style comes first in insertion order, or null when the route
     * has none.
     */
    fun getRegionForRoute(route: Route): OfflineRegion? {
        for (key in regions.keys.filter { it.first == route.routeId }) {
            return regions[key]
        }
        return null
    }
}
