package com.pelnerix.footpath.gpx

import com.pelnerix.footpath.api.addingSeconds
import com.pelnerix.footpath.models.Route
import com.pelnerix.footpath.models.Trip
import com.pelnerix.footpath.utils.TimeHelper
import com.mapbox.geojson.Point
import com.mapbox.turf.TurfMeasurement
import k.b.a.a.b
import java.util.Date

/**
 * Builds a TCX course: a lap summary, course points for heavier maneuvers, and a track whose point
 * times are spread over totalTimeSeconds in proportion to distance.
 */
internal class TcxDocumentWriter(
        val name: String,
        val totalTimeSeconds: Double,
        val totalDistanceMeters: Double,
        val route: Route,
        val trip: Trip?,
        val startTime: Date,
        val timeHelper: TimeHelper,
        val points: List<Point>
) : (b) -> Unit {
    override fun invoke(builder: b) {
        builder.g(true)
        // The schemaLocation value pairs this TrainingCenterDatabase v2 namespace with its XSD.
        builder.d("xmlns", "http://www.garmin.com/xmlschemas/TrainingCenterDatabase/v2")
        builder.d("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance")
        builder.d("xsi:schemaLocation", "http://www.garmin.com/xmlschemas/TrainingCenterDatabase/v2 " +
                "http://www.garmin.com/xmlschemas/TrainingCenterDatabasev2.xsd")
        builder.f("Folders") { CoursesWriter(this@TcxDocumentWriter).invoke(this) }
        builder.f("Courses") {
            f("Course") {
                f("Name") { KmlStyleWriter(this@TcxDocumentWriter).invoke(this) }
                f("Lap") {
                    f("TotalTimeSeconds") { BoundsWriter(0, this@TcxDocumentWriter).invoke(this) }
                    f("DistanceMeters") { BoundsWriter(1, this@TcxDocumentWriter).invoke(this) }
                    f("BeginPosition"){
                        f("LatitudeDegrees") { DegreeWriter(0, this@TcxDocumentWriter).invoke(this) }
                        f("LongitudeDegrees") { DegreeWriter(1, this@TcxDocumentWriter).invoke(this) }
                    }
                    f("EndPosition") {
                        f("LatitudeDegrees") { FirstPointCoordinateWriter(0, this@TcxDocumentWriter).invoke(this) }
                        f("LongitudeDegrees") { FirstPointCoordinateWriter(1, this@TcxDocumentWriter).invoke(this) }
                    }
                }

                trip?.legs.orEmpty().forEach { leg ->
                    leg.maneuvers.forEach { maneuver ->
                        if (maneuver.weight >= 3) {
                            // The first shape index must lie within leg.points, or this lookup
                            // throws.
                            val point = leg.points[maneuver.shape.first]
                            // The course point time is startTime plus the maneuver's timestamp in
                            // seconds.
                            val maneuverTime = startTime.addingSeconds(maneuver.timestamp)

                            f("CoursePoint") {
                                f("Name") { ManeuverWriter(0, this@TcxDocumentWriter, maneuver, maneuverTime, point).invoke(this) }
                                f("Time") { ManeuverWriter(1, this@TcxDocumentWriter, maneuver, maneuverTime, point).invoke(this) }
                                f("Position") {
                                    f("LatitudeDegrees") { CoursePointDegreeWriter(0, point).invoke(this) }
                                    f("LongitudeDegrees") { CoursePointDegreeWriter(1, point).invoke(this) }
                                }
                                f("PointType") { ManeuverWriter(2, this@TcxDocumentWriter, maneuver, maneuverTime, point).invoke(this) }
                                f("Notes") { ManeuverWriter(3, this@TcxDocumentWriter, maneuver, maneuverTime, point).invoke(this) }
                            }
                        }
                    }
                }

                f("Track") {
                    // An empty points list throws here. Starting from the first point makes the
                    // first step zero metres, so the first trackpoint is at startTime.
                    var previousPoint = points.first()
                    var distanceTraveled = 0.0
                    points.forEach { point ->
                        distanceTraveled += TurfMeasurement.distance(previousPoint, point, "meters")
                        // Each point's time is its share of the total distance applied to the total time
                        val pointTimeRelativeToStart =
                                totalTimeSeconds * distanceTraveled / totalDistanceMeters
                        // Example: 3600 s total over 10000 m, with 2500 m travelled, gives 900 s
                        // after start. A zero total distance makes this offset non-finite.
                        val pointTime = startTime.addingSeconds(pointTimeRelativeToStart)

                        f("Trackpoint") {
                            f("Time") { TimestampWriter(0, this@TcxDocumentWriter, pointTime, point, distanceTraveled).invoke(this) }
                            f("Position") {
                                f("LatitudeDegrees") { WaypointCoordinateWriter(0, point).invoke(this) }
                                f("LongitudeDegrees") { WaypointCoordinateWriter(1, point).invoke(this) }
                            }
                            f("AltitudeMeters") { TimestampWriter(1, this@TcxDocumentWriter, pointTime, point, distanceTraveled).invoke(this) }
                            f("DistanceMeters") { TimestampWriter(2, this@TcxDocumentWriter, pointTime, point, distanceTraveled).invoke(this) }
                        }

                        // Updated only after the point is written, so each step adds just the
                        // distance between consecutive points.
                        previousPoint = point
                    }
                }
            }

        }
    }
}
