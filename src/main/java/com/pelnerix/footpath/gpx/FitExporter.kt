/*
 * Builds a FIT course file from a route and an optional trip, and returns the file's bytes. encode
 * fills one list of messages in a fixed order: the file id, the course, one lap covering the whole
 * route, one record per route point, and then course points for the trip's maneuvers. The file,
 * course and lap messages share a single creation instant. Records are spread over the trip's
 * duration by distance. The FIT SDK's FileEncoder writes the list to a temporary file, which is
 * read back and deleted.
 */
package com.pelnerix.footpath.gpx

import android.content.Context
import com.garmin.fit.CourseMesg
import com.garmin.fit.CoursePoint
import com.garmin.fit.CoursePointMesg
import com.garmin.fit.DateTime
import com.garmin.fit.FileEncoder
import com.garmin.fit.FileIdMesg
import com.garmin.fit.File as FileType
import com.garmin.fit.Fit
import com.garmin.fit.LapMesg
import com.garmin.fit.Mesg
import com.garmin.fit.RecordMesg
import com.garmin.fit.Sport
import com.garmin.fit.SubSport
import com.pelnerix.footpath.R
import com.pelnerix.footpath.api.displayReadyTitle
import com.pelnerix.footpath.models.ActivityType
import com.pelnerix.footpath.models.Route
import com.pelnerix.footpath.models.Trip
import com.pelnerix.footpath.utils.GeoLines
import com.mapbox.geojson.LineString
import com.mapbox.turf.TurfConstants
import com.mapbox.turf.TurfMeasurement
import java.io.File
import java.util.Date
import java.util.UUID
import kotlin.math.pow

object FitExporter {
    // Converts degrees to FIT semicircles.
    private fun toSemicircles(coordinate: Double): Int {
        // Scales degrees so that 180° maps to 2^31. For example, 90° gives 2^30 = 1073741824 and
        // -180° gives exactly Int.MIN_VALUE. For +180° the result, 2^31, is out of range, and
        // Kotlin's Double.toInt saturates it to Int.MAX_VALUE.
        return (2.0.pow(31.0) * coordinate / 180.0).toInt()
    }

    /**
     * Preconditions: route.coordinates must be non-empty, because first() and last() throw on an
     * empty list. Each maneuver's beginShapeIndex must also lie inside its leg's points.
     */
    fun encode(route: Route, trip: Trip?, context: Context): ByteArray {
        // The file, lap and course point timestamps use this instant; each record adds its share of
        // the trip's duration.
        val timestamp = DateTime(Date())
        // Messages are encoded in the order they are added, so the file id goes first and the
        // course precedes its lap, records and course points.
        val mesgs = mutableListOf<Mesg>()
        val fileIdMesg = FileIdMesg()
        fileIdMesg.setType(FileType.COURSE)
        fileIdMesg.setFieldValue(
            FileIdMesg.ProductNameFieldNum,
            0,
            context.getString(R.string.app_name),
            Fit.SUBFIELD_INDEX_MAIN_FIELD
        )
        fileIdMesg.setFieldValue(
            FileIdMesg.TimeCreatedFieldNum,
            0,
            timestamp.timestamp,
            Fit.SUBFIELD_INDEX_MAIN_FIELD
        )
        mesgs.add(fileIdMesg)
        val courseMesg = CourseMesg()
        courseMesg.setFieldValue(
            CourseMesg.NameFieldNum,
            0,
            route.displayReadyTitle(context),
            Fit.SUBFIELD_INDEX_MAIN_FIELD
        )
        courseMesg.setFieldValue(
            CourseMesg.CapabilitiesFieldNum,
            0,
            512L,
            Fit.SUBFIELD_INDEX_MAIN_FIELD
        )
        // Branches follow the declaration order of ActivityType.
        val sport = when (route.activityType.ordinal) {
            // Because the mapping uses the ordinal, reordering ActivityType silently changes the
            // sport. Any ordinal above 35 reaches else and throws, so a new constant needs a
            // branch here.
            0 -> Sport.GENERIC
            1 -> Sport.WALKING
            2 -> Sport.RUNNING
            3 -> Sport.HIKING
            4 -> Sport.MOUNTAINEERING
            5 -> Sport.HUNTING
            6 -> Sport.ROCK_CLIMBING
            7,
            8,
            9 -> Sport.CYCLING

            10 -> Sport.DRIVING
            11 -> Sport.MOTORCYCLING
            12 -> Sport.SWIMMING
            13 -> Sport.KAYAKING
            14 -> Sport.RAFTING
            15 -> Sport.STAND_UP_PADDLEBOARDING
            16 -> Sport.PADDLING
            17 -> Sport.ROWING
            18 -> Sport.BOATING
            19 -> Sport.SAILING
            20 -> Sport.SURFING
            21 -> Sport.FLYING
            22 -> Sport.GENERIC
            23 -> Sport.HORSEBACK_RIDING
            24 -> Sport.ICE_SKATING
            25 -> Sport.INLINE_SKATING
            26 -> Sport.GENERIC
            27 -> Sport.ALPINE_SKIING
            28 -> Sport.CROSS_COUNTRY_SKIING
            29 -> Sport.ALPINE_SKIING
            30 -> Sport.SNOWBOARDING
            31 -> Sport.SNOWSHOEING
            32 -> Sport.SNOWMOBILING
            33,
            34,
            35 -> Sport.GENERIC

            else -> throw NoWhenBranchMatchedException()
        }
        courseMesg.sport = sport
        // Only three activity types get a specific sub-sport; every other type is written as
        // GENERIC.
        courseMesg.subSport = if (route.activityType == ActivityType.MountainBiking) {
            SubSport.MOUNTAIN
        } else if (route.activityType == ActivityType.GravelCycling) {
            SubSport.GRAVEL_CYCLING
        } else if (route.activityType == ActivityType.SkiTouring) {
            SubSport.BACKCOUNTRY
        } else {
            SubSport.GENERIC
        }
        mesgs.add(courseMesg)
        // The lap starts and ends at the same instant. Its start and end positions are the first
        // and last route coordinates.
        val lapMesg = LapMesg()
        lapMesg.setFieldValue(
            LapMesg.TimestampFieldNum,
            0,
            timestamp.timestamp,
            Fit.SUBFIELD_INDEX_MAIN_FIELD
        )
        lapMesg.setFieldValue(
            LapMesg.StartTimeFieldNum,
            0,
            timestamp.timestamp,
            Fit.SUBFIELD_INDEX_MAIN_FIELD
        )
        lapMesg.setFieldValue(
            LapMesg.StartPositionLatFieldNum,
            0,
            toSemicircles(route.coordinates.first().latitude()),
            Fit.SUBFIELD_INDEX_MAIN_FIELD
        )
        lapMesg.setFieldValue(
            LapMesg.StartPositionLongFieldNum,
            0,
            toSemicircles(route.coordinates.first().longitude()),
            Fit.SUBFIELD_INDEX_MAIN_FIELD
        )
        lapMesg.setFieldValue(
            LapMesg.EndPositionLatFieldNum,
            0,
            toSemicircles(route.coordinates.last().latitude()),
            Fit.SUBFIELD_INDEX_MAIN_FIELD
        )
        lapMesg.setFieldValue(
            LapMesg.EndPositionLongFieldNum,
            0,
            toSemicircles(route.coordinates.last().longitude()),
            Fit.SUBFIELD_INDEX_MAIN_FIELD
        )
        // The total distance comes from the route's elevation stats, not from the cumulative
        // record distance computed below, so the two values need not agree.
        lapMesg.setFieldValue(
            LapMesg.TotalDistanceFieldNum,
            0,
            route.elevationStats.distance.toFloat(),
            Fit.SUBFIELD_INDEX_MAIN_FIELD
        )
        mesgs.add(lapMesg)
        // These points supply the altitude written on each record.
        var points = GeoLines.withElevation(route.coordinates, route.screenPoints)
        // Starting from the first point makes the first record's distance 0.
        var prevPoint = points.first()
        var distance = 0.0
        // Records are timed in proportion to distance over the trip's duration, as in the TCX
        // export. Without a trip every record keeps the start time.
        val duration = trip?.duration ?: 0.0
        // For example, points at 0, 100 and 300 m with a 600 duration give timestamp offsets of 0,
        // 200 and 600.
        val totalDistance = GeoLines.lineLength(points)
        points.forEach {
            // The distance is cumulative along the line, not the length of one step.
            distance += TurfMeasurement.distance(prevPoint, it, TurfConstants.UNIT_METERS)
            val recordMesg = RecordMesg()
            recordMesg.setFieldValue(
                RecordMesg.PositionLatFieldNum,
                0,
                toSemicircles(it.latitude()),
                Fit.SUBFIELD_INDEX_MAIN_FIELD
            )
            recordMesg.setFieldValue(
                RecordMesg.PositionLongFieldNum,
                0,
                toSemicircles(it.longitude()),
                Fit.SUBFIELD_INDEX_MAIN_FIELD
            )
            recordMesg.setFieldValue(
                RecordMesg.DistanceFieldNum,
                0,
                distance.toFloat(),
                Fit.SUBFIELD_INDEX_MAIN_FIELD
            )
            // If totalDistance is 0, the ratio is NaN (or 0/0 with no trip). toLong turns NaN into
            // 0, so every record keeps the start time.
            recordMesg.setFieldValue(
                RecordMesg.TimestampFieldNum,
                0,
                timestamp.timestamp + (duration * distance / totalDistance).toLong(),
                Fit.SUBFIELD_INDEX_MAIN_FIELD
            )
            recordMesg.setFieldValue(
                RecordMesg.AltitudeFieldNum,
                0,
                it.altitude().toFloat(),
                Fit.SUBFIELD_INDEX_MAIN_FIELD
            )
            mesgs.add(recordMesg)
            prevPoint = it
        }
        // This is the summed length of the legs already processed, so course point distances run
        // across the whole trip.
        var legStartDistance = 0.0
        trip?.legs?.forEach { leg ->
            leg.maneuvers.forEach maneuver@{
                // Maneuvers with a weight below 3 produce no course point.
                if (it.weight < 3) {
                    return@maneuver
                }
                // beginShapeIndex must be a valid index into this leg's points.
                val point = leg.points[it.shape.beginShapeIndex]
                // Distance is the length of the earlier legs plus the distance along this leg. An
                // index of 0 yields a single point, so windowed(2) is empty and adds nothing.
                val lineString = LineString.fromLngLats(leg.points.subList(0, it.shape.beginShapeIndex + 1))
                var maneuverDistance = legStartDistance
                lineString.coordinates()
                    .windowed(2)
                    .forEach {
                        maneuverDistance += TurfMeasurement.distance(it[0], it[1], TurfConstants.UNIT_METERS)
                    }
                val coursePointMesg = CoursePointMesg()
                coursePointMesg.setFieldValue(
                    CoursePointMesg.PositionLatFieldNum,
                    0,
                    toSemicircles(point.latitude()),
                    Fit.SUBFIELD_INDEX_MAIN_FIELD
                )
                coursePointMesg.setFieldValue(
                    CoursePointMesg.PositionLongFieldNum,
                    0,
                    toSemicircles(point.longitude()),
                    Fit.SUBFIELD_INDEX_MAIN_FIELD
                )
                // A maneuver without a banner title gets an empty name.
                coursePointMesg.setFieldValue(
                    CoursePointMesg.NameFieldNum,
                    0,
                    it.banner.title ?: "",
                    Fit.SUBFIELD_INDEX_MAIN_FIELD
                )
                // depart and arrive are checked first. For exit, ramp or fork with at least one
                // intersection, straight, slight_left and slight_right become fork points. For
                // example, a fork with slight_left and an intersection gives LEFT_FORK, but
                // without intersections it gives SLIGHT_LEFT.
                val coursePoint = when {
                    it.maneuverType == "depart" -> CoursePoint.SEGMENT_START
                    it.maneuverType == "arrive" -> CoursePoint.SEGMENT_END

                    (it.maneuverType == "exit"
                            || it.maneuverType == "ramp"
                            || it.maneuverType == "fork")
                            && it.intersections.size > 0
                    -> when {
                        it.maneuverModifier == "straight" -> CoursePoint.MIDDLE_FORK
                        it.maneuverModifier == "slight_left" -> CoursePoint.LEFT_FORK
                        it.maneuverModifier == "slight_right" -> CoursePoint.RIGHT_FORK
                        else -> {
                            // Modifiers other than the three fork cases use the same table as the
                            // general branch below.
                            when (it.maneuverModifier) {
                                "uturn_left" -> CoursePoint.U_TURN
                                "sharp_left" -> CoursePoint.SHARP_LEFT
                                "uturn_right" -> CoursePoint.U_TURN
                                "sharp_right" -> CoursePoint.SHARP_RIGHT
                                "slight_left" -> CoursePoint.SLIGHT_LEFT
                                "slight_right" -> CoursePoint.SLIGHT_RIGHT
                                "left" -> CoursePoint.LEFT
                                "right" -> CoursePoint.RIGHT
                                "uturn" -> CoursePoint.U_TURN
                                "straight" -> CoursePoint.STRAIGHT
                                else -> CoursePoint.GENERIC
                            }
                        }
                    }
                    else -> {
                        when (it.maneuverModifier) {
                            "uturn_left" -> CoursePoint.U_TURN
                            "sharp_left" -> CoursePoint.SHARP_LEFT
                            "uturn_right" -> CoursePoint.U_TURN
                            "sharp_right" -> CoursePoint.SHARP_RIGHT
                            "slight_left" -> CoursePoint.SLIGHT_LEFT
                            "slight_right" -> CoursePoint.SLIGHT_RIGHT
                            "left" -> CoursePoint.LEFT
                            "right" -> CoursePoint.RIGHT
                            "uturn" -> CoursePoint.U_TURN
                            "straight" -> CoursePoint.STRAIGHT
                            else -> CoursePoint.GENERIC
                        }
                    }
                }
                coursePointMesg.type = coursePoint
                coursePointMesg.setFieldValue(
                    CoursePointMesg.DistanceFieldNum,
                    0,
                    maneuverDistance.toFloat(),
                    Fit.SUBFIELD_INDEX_MAIN_FIELD
                )
                // Every course point carries the creation instant, not a time derived from the
                // trip.
                coursePointMesg.setFieldValue(
                    CoursePointMesg.TimestampFieldNum,
                    0,
                    timestamp.timestamp,
                    Fit.SUBFIELD_INDEX_MAIN_FIELD
                )
                mesgs.add(coursePointMesg)
            }
            // The offset advances by the whole leg only after the leg's maneuvers are done, so the
            // next leg's distances start at this leg's end.
            legStartDistance += GeoLines.lineLength(leg.points)
        }
        val file = File.createTempFile(UUID.randomUUID().toString(), "fit")
        val encoder = FileEncoder(file, Fit.ProtocolVersion.V2_0)
        encoder.write(mesgs)
        // close() completes the file before it is read back; reading earlier could return an
        // incomplete file.
        encoder.close()
        val bytes = file.readBytes()
        // The temporary file is removed once its bytes are in memory, so only the returned array
        // remains.
        file.delete()
        return bytes
    }
}
