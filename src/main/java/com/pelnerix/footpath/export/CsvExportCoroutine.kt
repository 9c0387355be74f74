/*
 * Builds a CSV of a route trip's turn-by-turn maneuvers and hands it to the fragment's export
 * flow. The trip is loaded synchronously first. Work then moves to the main thread, where the
 * progress curtain is hidden and a file-safe name is derived from the route title. One row per
 * maneuver of weight 3 or more is written under a localized header. If the fragment has no trip,
 * the curtain is still hidden but nothing is exported.
 */
package com.pelnerix.footpath.export

import android.app.Activity
import android.content.Context
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.pelnerix.footpath.R
import com.pelnerix.footpath.api.displayReadyTitle
import com.pelnerix.footpath.api.toCSV
import com.pelnerix.footpath.models.Route
import com.pelnerix.footpath.utils.DistanceFormatter
import com.pelnerix.footpath.utils.fileShareIntent
import com.mapbox.geojson.LineString
import com.mapbox.turf.TurfConstants
import com.mapbox.turf.TurfMeasurement
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

suspend fun CoroutineScope.exportRouteToCSV(
        fragment: ExportDialogFragment,
        activity: Activity,
        route: Route,
        context: Context,
        destination: String
) {
    // Called before launch, so the block below reads fragment.trip only after this returns.
    fragment.loadTripSync()
    launch(Dispatchers.Main) {
        activity.findViewById<ConstraintLayout>(R.id.activity_progress_curtain).visibility = View.GONE

        fragment.trip?.let { trip ->
            val routeTitle = route.displayReadyTitle(context)
            // Every character other than an ASCII letter, digit, dot or hyphen becomes an
            // underscore; the title "Park Loop #2" gives "Park_Loop__2.csv".
            val filename = routeTitle.replace(Regex("[^a-zA-Z0-9\\.\\-]"), "_") + '.' + "csv"
            val distanceFormatter = DistanceFormatter(context)
            // Rows accumulate by folding over legs and then over maneuvers, with each inner fold
            // starting from the text built so far; maneuvers below weight 3 add nothing.
            val csv = (
                    listOf(context.getString(R.string.csv_header_distance),
                    context.getString(R.string.csv_header_turn_type),
                    context.getString(R.string.csv_header_street_name),
                    context.getString(R.string.csv_header_instruction)
                    ).toCSV() + '\n'
                    ) + trip.legs.fold("") { legCSV, leg ->
                leg.maneuvers.fold(legCSV) { maneuverCSV, maneuver ->
                    val maneuverCSV = if (maneuver.weight >= 3) {
                        // Distance along the leg from its start up to this maneuver
                        val maneuverRoute = LineString.fromLngLats(leg.points.subList(0, maneuver.shape.beginShapeIndex + 1))
                        // This sums the straight-line meter distances between consecutive points,
                        // and fewer than two points give 0. The fold starts with the first point
                        // as its own predecessor, which adds 0; points 100 m and then 50 m apart
                        // give 150.
                        val maneuverRouteLength = if (maneuverRoute.coordinates().size < 2)
                            0.0
                        else maneuverRoute.coordinates().fold(Pair(0.0, maneuverRoute.coordinates()[0])
                        ) { (totalLength, lastPoint), nextPoint ->
                            Pair(totalLength + TurfMeasurement.distance(lastPoint, nextPoint, TurfConstants.UNIT_METERS), nextPoint)
                        }.first

                        // Discontinuities get a warning glyph; other maneuvers map their modifier
                        // to an arrow, and any unlisted modifier gets a bullet.
                        val maneuverType = if (maneuver.maneuverType == "discontinuity") {
                            "\u26a0\ufe0e"
                        } else {
                            when (maneuver.maneuverModifier) {
                                "uturn_left" -> "↓"
                                "sharp_left" -> "\u2199\ufe0e"
                                "slight_left" -> "\u2196\ufe0e"
                                "slight_right" -> "↗"
                                "left" -> "←"
                                "right" -> "→"
                                "uturn" -> "↓"
                                "uturn_right" -> "↓"
                                "sharp_right" -> "↘"
                                "straight" -> "↑"
                                else -> "•"
                            }
                        }

                        // A missing banner title becomes an empty field.
                        maneuverCSV + listOf(
                                distanceFormatter.formatDistance(maneuverRouteLength),
                                maneuverType,
                                maneuver.banner.title ?: "",
                                maneuver.instruction
                        ).toCSV() + '\n'
                    } else maneuverCSV

                    maneuverCSV
                }
            }.trimEnd('\n')

            // The trailing newline after the last row was trimmed above; the UTF-8 bytes go to
            // fileShareIntent with the route id and the "route" and "csv" tags.
            fragment.startExport(fileShareIntent(
                    destination, filename, "text/csv",
                    csv.toByteArray(Charsets.UTF_8),
                    route.routeId, "route", "csv", activity
            ), activity)
        }
    }
}
