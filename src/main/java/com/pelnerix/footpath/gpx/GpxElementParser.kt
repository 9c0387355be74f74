/*
 * Parses a GPX stream with konsumexml, dispatching each direct child of gpx by its local name and
 * skipping unknown children. The child readers fill Ref holders and point lists, and parse then
 * turns them into a Track, a Route or a GPXWaypoint, dropping entries that are too short or lack
 * coordinates. metadata is cleared at the start of each parse and read at the end, so one instance
 * must not parse two streams at once.
 */
package com.pelnerix.footpath.gpx

import com.gitlab.mvysny.konsumexml.Names
import com.gitlab.mvysny.konsumexml.allChildrenAutoIgnore
import com.gitlab.mvysny.konsumexml.konsumeXml
import com.mapbox.geojson.Point
import com.pelnerix.footpath.models.DeviceMetadata
import com.pelnerix.footpath.models.Route
import com.pelnerix.footpath.models.Track
import java.io.InputStream
import kotlin.jvm.internal.Ref

/**
 * Reads a GPX document: every trk with timed points becomes a Track, a trk without times and every
 * rte become Routes, and every wpt a GPXWaypoint. The file takes the metadata name.
 */
class GpxElementParser {
    // Texts of the metadata name elements, in document order.
    val metadata = mutableListOf<String>()

    fun parse(input: InputStream): GPXFile {
        // Clearing it stops names from an earlier file leaking into this one.
        metadata.clear()
        // One date parser is shared by every trk in the file.
        val dateParser = GpxDateParser()
        val file = GPXFile()
        val tracks = mutableListOf<Track>()
        val routes = mutableListOf<Route>()
        val waypoints = mutableListOf<GPXWaypoint>()

        // use closes the konsumer even when parsing throws.
        input.konsumeXml().use { konsumer ->
            konsumer.child("gpx") {
                children(Names.any()) {
                    when (localName) {
                        "metadata" -> allChildrenAutoIgnore("name", XmlStringCollector(this@GpxElementParser))
                        "trk" -> {
                            // Ref holders let the reader write values back. Their element stays
                            // null when the matching child element is absent.
                            val name = Ref.ObjectRef<String>()
                            val points = mutableListOf<Point>()
                            val track = Track()
                            children(Names.any(), block = TrackSegmentReader(name, dateParser, points, track))
                            track.title = name.element
                            // A trk that yields no track points but at least two plain points is
                            // kept as a Route. One with a single point or none is dropped.
                            if (track.trackPoints.isNotEmpty()) {
                                tracks.add(track)
                            } else if (points.size > 1) {
                                routes.add(importedRoute(name.element, points))
                            }
                        }
                        "rte" -> {
                            val route = Route()
                            val points = mutableListOf<Point>()
                            children(Names.any(), block = RoutePointReader(route, points))
                            // A rte with fewer than two points is dropped.
                            if (points.size > 1) {
                                routes.add(importedRoute(route.name, points))
                            }
                        }
                        "wpt" -> {
                            // Coordinates that are missing or not numeric come out null. The
                            // children are still read, which keeps the stream in step, but the
                            // waypoint is then left out.
                            val latitude = attributes.getValueOrNull("lat")?.toDoubleOrNull()
                            val longitude = attributes.getValueOrNull("lon")?.toDoubleOrNull()
                            val name = Ref.ObjectRef<String>()
                            val comment = Ref.ObjectRef<String?>()
                            val description = Ref.ObjectRef<String?>()
                            val symbol = Ref.ObjectRef<String?>()
                            children(Names.any(), block = WaypointFieldReader(name, comment, description, symbol))
                            if (latitude != null && longitude != null) {
                                waypoints.add(
                                    GPXWaypoint(
                                        Point.fromLngLat(longitude, latitude),
                                        name.element, comment.element, description.element, symbol.element
                                    )
                                )
                            }
                        }
                        else -> skipContents()
                    }
                }
            }
        }

        // Only the first metadata name is used, or null when there is none.
        file.name = metadata.firstOrNull()
        file.tracks = tracks
        file.routes = routes
        file.waypoints = waypoints
        return file
    }

    /**
     * Routes built from GPX carry the platform "gpx" in their device metadata.
     */
    private fun importedRoute(name: String?, points: List<Point>): Route = Route().apply {
        this.name = name
        coordinates = points
        deviceMetadata = DeviceMetadata().apply {
            platform = "gpx"
        }
    }
}
