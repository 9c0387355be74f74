/*
 * Encodes a route and its loaded trip as a FIT course and passes the bytes to the fragment's
 * export flow. After the trip loads synchronously, the main-thread block hides the progress
 * curtain. It then builds a file name from the route title, with unsafe characters replaced by
 * underscores, and exports. Unlike the CSV export, it goes ahead even when trip is null and passes
 * it to FitExporter.encode as is.
 */
package com.pelnerix.footpath.export

import android.app.Activity
import android.content.Context
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.pelnerix.footpath.R
import com.pelnerix.footpath.api.displayReadyTitle
import com.pelnerix.footpath.gpx.FitExporter
import com.pelnerix.footpath.models.Route
import com.pelnerix.footpath.utils.fileShareIntent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

suspend fun CoroutineScope.exportRouteToFITCourse(
        fragment: ExportDialogFragment,
        activity: Activity,
        route: Route,
        context: Context,
        destination: String
) {
    fragment.loadTripSync()
    launch(Dispatchers.Main) {
        activity.findViewById<ConstraintLayout>(R.id.activity_progress_curtain).visibility = View.GONE

        val routeTitle = route.displayReadyTitle(context)
        val filename = routeTitle.replace(Regex("[^a-zA-Z0-9\\.\\-]"), "_") + '.' + "fit"
        val fit = FitExporter.encode(route, fragment.trip, context)

        fragment.startExport(fileShareIntent(
                destination, filename, "application/vnd.ant.fit", fit,
                route.routeId, "route", "fit-course", activity
        ), activity)
    }
}
