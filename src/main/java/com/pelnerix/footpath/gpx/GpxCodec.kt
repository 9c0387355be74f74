package com.pelnerix.footpath.gpx

import android.content.Context
import com.pelnerix.footpath.api.displayReadyTitle
import com.pelnerix.footpath.models.Route
import com.pelnerix.footpath.models.Track
import com.pelnerix.footpath.utils.GeoLines
import com.pelnerix.footpath.utils.TimeHelper
import org.redundent.kotlin.xml.PrintOptions
import org.redundent.kotlin.xml.xml

/**
 * Encodes routes and tracks as GPX and KML text. Each export returns null when there is nothing to
 * write.
 */
object GpxCodec {
    /** The route's line at its elevations (its elevation profile), as the FIT and TCX exports write it. */
    private val Route.elevated get() = GeoLines.withElevation(coordinates, screenPoints)

    /**
     * Every character other than ASCII letters, digits, dot and hyphen becomes an underscore, then
     * the extension follows: "Trail Runs #2" and "gpx" give "Trail_Runs__2.gpx".
     */
    fun buildFileName(title: String, extension: String): String =
        title.replace("[^a-zA-Z0-9\\.\\-]".toRegex(), "_") + "." + extension

    /**
     * ROUTE writes every route as a rte, TRACK every route as its own trk, SINGLE_TRACK all routes
     * as the segments of one trk named after the file. Tracks are always written as trk.
     */
    fun exportGpx(file: GPXFile, kind: TrackKind, context: Context): String? {
        if (file.routes.isEmpty() && file.tracks.isEmpty()) return null

        val timeHelper = TimeHelper()
        val document = xml("gpx") {
            GpxRootBuilder(file.name, timeHelper).invoke(this)
            when (kind) {
                TrackKind.ROUTE -> file.routes.forEach { route ->
                    "rte"(init = GpxRouteWriter(route.displayReadyTitle(context), route.elevated))
                }
                TrackKind.TRACK -> file.routes.forEach { route ->
                    "trk"(init = GpxPathWriter(route.displayReadyTitle(context), listOf(route.elevated)))
                }
                TrackKind.SINGLE_TRACK -> if (file.routes.isNotEmpty()) {
                    "trk"(init = GpxPathWriter(file.name ?: "", file.routes.map { it.elevated }))
                }
            }
            file.tracks.forEach { track ->
                "trk"(init = GpxTrackWriter(track.displayReadyTitle(context), track, timeHelper))
            }
        }
        return document.toString(PrintOptions(pretty = true, singleLineTextElements = true))
    }

    /**
     * The route line with its elevations and its ground shadow. Null for a route without
     * coordinates.
     */
    fun exportRouteKml(route: Route, context: Context): String? {
        if (route.coordinates.isEmpty()) return null

        val coordinates = route.elevated.joinToString(" ") {
            "${it.longitude()},${it.latitude()},${it.altitude()}"
        }
        val document = xml("kml", init = KmlDocumentWriter(route.displayReadyTitle(context), coordinates))
        return document.toString(PrintOptions(pretty = true, singleLineTextElements = true))
    }

    /**
     * One raised line and one ground shadow per recorded segment. Null for a track without
     * segments.
     */
    fun exportTrackKml(track: Track, context: Context): String? {
        if (track.trackPoints.isEmpty()) return null

        val document = xml("kml", init = KmlTrackWriter(track.displayReadyTitle(context), track))
        return document.toString(PrintOptions(pretty = true, singleLineTextElements = true))
    }
}
