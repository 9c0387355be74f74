/*
 * Converts between TCX text and Route. read hands each Course under Courses to TrackParser with
 * one shared list and keeps the last route. write builds a TrainingCenterDatabase document through
 * TcxDocumentWriter.
 */
package com.pelnerix.footpath.gpx

import android.content.Context
import com.gitlab.mvysny.konsumexml.allChildrenAutoIgnore
import com.gitlab.mvysny.konsumexml.konsumeXml
import com.pelnerix.footpath.api.displayReadyTitle
import com.pelnerix.footpath.models.Route
import com.pelnerix.footpath.models.Trip
import com.pelnerix.footpath.utils.GeoLines
import com.pelnerix.footpath.utils.TimeHelper
import org.redundent.kotlin.xml.PrintOptions
import org.redundent.kotlin.xml.xml
import java.util.ArrayList
import java.util.Date

fun read(text: String): Route {
    GpxDateParser()
    val routes = ArrayList<Route>()
    text.konsumeXml().child("TrainingCenterDatabase") {
        allChildrenAutoIgnore("Courses") {
            children("Course", block = TrackParser(routes))
        }
    }

    // Only the last parsed course is returned. If there are no courses, last() throws
    // NoSuchElementException.
    return routes.last()
}

fun write(route: Route, trip: Trip?, context: Context): String? {
    // An empty route yields null rather than a document with no points.
    if (route.coordinates.isEmpty()) {
        return null
    }

    // A missing trip gives a total time of 0.0 seconds, and the start time is the moment of
    // writing.
    val xmlBuilder = TcxDocumentWriter(
        timeHelper = TimeHelper(),
        name = route.displayReadyTitle(context),
        startTime = Date(),
        totalDistanceMeters = route.elevationStats.distance,
        totalTimeSeconds = trip?.duration ?: 0.0,
        points = GeoLines.withElevation(
            route.coordinates,
            route.screenPoints,
        ),
        route = route,
        trip = trip,
    )

    val document = xml("TrainingCenterDatabase", init = xmlBuilder)
    return document.toString(PrintOptions(true, true))
}
