/*
 * Builds a TCX course from a route's points, a total time, a total distance and an optional trip.
 * Track point times are not measured: they are spread from startTime in proportion to the distance
 * covered. Course points come from the trip's maneuvers of weight 3 or more, each timed by its own
 * timestamp. Small writer objects fill single elements, and some of them read fields back from
 * this writer.
 */
package com.pelnerix.footpath.gpx

import com.pelnerix.footpath.api.addingSeconds
import com.pelnerix.footpath.models.Route
import com.pelnerix.footpath.models.Trip
import com.pelnerix.footpath.utils.TimeHelper
import com.mapbox.geojson.Point
import com.mapbox.turf.TurfMeasurement
import org.redundent.kotlin.xml.Node
import java.util.Date

internal class TcxDocumentWriter(
        val name: String,
        val totalTimeSeconds: Double,
        val totalDistanceMeters: Double,
        val route: Route,
        val trip: Trip?,
        val startTime: Date,
        val timeHelper: TimeHelper,
        val points: List<Point>
) : (Node) -> Unit {
    override fun invoke(builder: Node) {
        builder.includeXmlProlog = true
        builder.attribute("xmlns", "http://www.garmin.com/xmlschemas/TrainingCenterDatabase/v2")
        builder.attribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance")
        builder.attribute("xsi:schemaLocation", "http://www.garmin.com/xmlschemas/TrainingCenterDatabase/v2 " +
                "http://www.garmin.com/xmlschemas/TrainingCenterDatabasev2.xsd")
        builder.element("Folders") { CoursesWriter(this@TcxDocumentWriter).invoke(this) }
        builder.element("Courses") {
            element("Course") {
                element("Name") { TrackWriter2(name).invoke(this) }
                element("Lap") {
                    element("TotalTimeSeconds") { DistanceWriter(totalTimeSeconds).invoke(this) }
                    element("DistanceMeters") { DistanceWriter(totalDistanceMeters).invoke(this) }
                    element("BeginPosition"){
                        // The begin position goes to DegreeWriter as an index plus this whole
                        // writer, while the end position is passed as plain coordinates.
                        element("LatitudeDegrees") { DegreeWriter(0, this@TcxDocumentWriter).invoke(this) }
                        element("LongitudeDegrees") { DegreeWriter(1, this@TcxDocumentWriter).invoke(this) }
                    }
                    element("EndPosition") {
                        // points must not be empty, because last() here and first() in the Track
                        // both throw on an empty list.
                        element("LatitudeDegrees") { LatWriter(points.last().latitude()).invoke(this) }
                        element("LongitudeDegrees") { LonWriter(points.last().longitude()).invoke(this) }
                    }
                }

                element("Track") {
                    // Seeding previousPoint with the first point makes the first step zero long,
                    // so the first trackpoint gets distance 0 and time startTime.
                    var previousPoint = points.first()
                    var distanceTraveled = 0.0
                    points.forEach { point ->
                        distanceTraveled += TurfMeasurement.distance(previousPoint, point, "meters")
                        // Each point's time is its share of the total distance applied to the total time
                        val pointTimeRelativeToStart =
                                totalTimeSeconds * distanceTraveled / totalDistanceMeters
                        // For example, with 3600 s total and 10000 m total, a point 2500 m along
                        // gets 3600 * 2500 / 10000 = 900 s. If totalDistanceMeters is 0, the
                        // double division gives NaN or infinity instead of throwing.
                        val pointTime = startTime.addingSeconds(pointTimeRelativeToStart)

                        element("Trackpoint") {
                            element("Time") { TimestampWriter(timeHelper.dateFormat, pointTime).invoke(this) }
                            element("Position") {
                                element("LatitudeDegrees") { WaypointLatWriter(point).invoke(this) }
                                element("LongitudeDegrees") { WaypointLonWriter(point).invoke(this) }
                            }
                            element("AltitudeMeters") { AltitudeWriter(point).invoke(this) }
                            // The distance written here is the running total along the track, not
                            // the length of this step.
                            element("DistanceMeters") { DistanceWriter(distanceTraveled).invoke(this) }
                        }

                        previousPoint = point
                    }
                }

                // A null trip writes no course points. Otherwise they follow the track, leg by leg
                // and in maneuver order.
                trip?.legs.orEmpty().forEach { leg ->
                    leg.maneuvers.forEach { maneuver ->
                        if (maneuver.weight >= 3) {
                            // The position is the leg's shape point at the maneuver's begin index,
                            // so that index must lie inside leg.points.
                            val point = leg.points[maneuver.shape.beginShapeIndex]
                            // Unlike trackpoint times, this uses the maneuver's own timestamp
                            // offset instead of the distance-based estimate.
                            val maneuverTime = startTime.addingSeconds(maneuver.timestamp)

                            element("CoursePoint") {
                                element("Name") { ManeuverWriter(maneuver).invoke(this) }
                                element("Time") { MTimestampWriter(timeHelper.dateFormat, maneuverTime).invoke(this) }
                                element("Position") {
                                    element("LatitudeDegrees") { CoursePointDegreeWriter(0, point).invoke(this) }
                                    element("LongitudeDegrees") { CoursePointDegreeWriter(1, point).invoke(this) }
                                }
                                element("PointType") { PointTypeWriter(maneuver).invoke(this) }
                                element("Notes") { NameWriter(maneuver).invoke(this) }
                            }
                        }
                    }
                }
            }

        }
    }
}
