/*
 * Writes a route and its loaded trip as TCX course XML and passes the UTF-8 bytes to the
 * fragment's export flow. The trip loads synchronously first. The main-thread block then hides the
 * progress curtain and builds a file name, replacing unsafe title characters with underscores.
 */
package com.pelnerix.footpath.export

import android.app.Activity
import android.content.Context
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.pelnerix.footpath.R
import com.pelnerix.footpath.api.displayReadyTitle
import com.pelnerix.footpath.gpx.write
import com.pelnerix.footpath.models.Route
import com.pelnerix.footpath.utils.fileShareIntent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

suspend fun CoroutineScope.exportRouteToTCXCourse(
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
        val filename = routeTitle.replace(Regex("[^a-zA-Z0-9\\.\\-]"), "_") + '.' + "tcx"
        val tcx = write(route, fragment.trip, context)

        // A null result from write ends the block with no export, though the curtain is already
        // hidden.
        if (tcx == null) return@launch
        fragment.startExport(fileShareIntent(
                destination, filename, "application/vnd.garmin.tcx+xml", tcx.toByteArray(Charsets.UTF_8),
                route.routeId, "route", "tcx-course", activity
        ), activity)
    }
}
