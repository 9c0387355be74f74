/*
 * Shows a two-step export menu for whichever of a route, track or list has been set on the
 * fragment, then encodes the chosen item and hands the file to another app. onCreateDialog builds
 * the format menu from the non-null fields. ExportTypeListener checks the purchase tier and, if it
 * passes, opens a second menu of open, share or save. ExportActionListener maps that choice to an
 * intent action and calls the matching companion export function. GPX and KML exports encode on
 * the calling thread and end in launchExportIntent, while FIT, TCX and CSV show the progress
 * curtain and continue in a GlobalScope coroutine.
 */
package com.pelnerix.footpath.export

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.pelnerix.footpath.MainActivity
import com.pelnerix.footpath.R
import com.pelnerix.footpath.analytics.Analytics
import com.pelnerix.footpath.api.RoutingService
import com.pelnerix.footpath.api.displayReadyTitle
import com.pelnerix.footpath.gpx.GPXFile
import com.pelnerix.footpath.gpx.GpxCodec
import com.pelnerix.footpath.gpx.TrackKind
import com.pelnerix.footpath.models.EliteTier
import com.pelnerix.footpath.models.List
import com.pelnerix.footpath.models.Route
import com.pelnerix.footpath.models.Track
import com.pelnerix.footpath.models.Trip
import com.pelnerix.footpath.store.PremiumFeature
import com.pelnerix.footpath.store.PurchaseActivity
import com.pelnerix.footpath.store.PurchaseManager
import com.pelnerix.footpath.utils.fileShareIntent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ExportDialogFragment : DialogFragment() {
    /**
     * Set by the caller before the dialog is shown, and onCreateDialog reads route, track and list
     * once to build the menu. These live only in memory, not in the arguments Bundle, so a
     * fragment recreated by the system starts with all four null.
     */
    var route: Route? = null
    var track: Track? = null
    var list: List? = null
    /**
     * Filled lazily by loadTripSync and null until then. It is not offered as an export source in
     * the menu.
     */
    var trip: Trip? = null

    companion object {
        @JvmStatic
        private fun launchPurchase(context: ExportDialogFragment, feature: PremiumFeature) {
            context.startActivity(Intent(context.context, PurchaseActivity::class.java).apply {
                putExtra("elite_feature", feature)
            })
        }

        @JvmStatic
        private fun startExport(context: ExportDialogFragment, intent: Intent, activity: Activity) {
            context.launchExportIntent(intent, activity)
        }

        /**
         * Returns silently if no route is set or GpxCodec yields null, so the user gets neither a
         * file nor an error. The route is wrapped in a one-route GPXFile and written with
         * TrackKind.ROUTE, and the filename comes from GpxCodec.buildFileName with the gpx
         * extension.
         */
        fun exportRouteToGpxRoute(context: ExportDialogFragment, action: String, shareContext: Context, activity: Activity) {
            val route = context.route ?: return
            val filename = GpxCodec.buildFileName(route.displayReadyTitle(shareContext), "gpx")

            val gpxFile = GPXFile().apply {
                name = route.displayReadyTitle(shareContext)
                routes = listOf(route)
            }

            val xmlContent = GpxCodec.exportGpx(gpxFile, TrackKind.ROUTE, shareContext)
            if (xmlContent != null) {
                val intent = fileShareIntent(
                    action = action,
                    filename = filename,
                    mimeType = "application/gpx+xml",
                    content = xmlContent.toByteArray(),
                    itemId = route.routeId,
                    itemType = "route",
                    fileType = "gpx-route",
                    activity = activity,
                )
                startExport(context, intent, activity)
            }
        }

        /**
         * Takes the same input and filename as exportRouteToGpxRoute. Only the requested
         * TrackKind.TRACK and the reported fileType gpx-track differ.
         */
        fun exportRouteToGpxTrack(context: ExportDialogFragment, action: String, shareContext: Context, activity: Activity) {
            val route = context.route ?: return
            val filename = GpxCodec.buildFileName(route.displayReadyTitle(shareContext), "gpx")

            val gpxFile = GPXFile().apply {
                name = route.displayReadyTitle(shareContext)
                routes = listOf(route)
            }

            val xmlContent = GpxCodec.exportGpx(gpxFile, TrackKind.TRACK, shareContext)
            if (xmlContent != null) {
                val intent = fileShareIntent(
                    action = action,
                    filename = filename,
                    mimeType = "application/gpx+xml",
                    content = xmlContent.toByteArray(),
                    itemId = route.routeId,
                    itemType = "route",
                    fileType = "gpx-track",
                    activity = activity,
                )
                startExport(context, intent, activity)
            }
        }

        fun exportRouteToFit(context: ExportDialogFragment, action: String, shareContext: Context, activity: Activity) {
            // Needs the trip as well as the route, so it loads attributes first and shows the
            // progress curtain meanwhile. FitExportCoroutine loads the trip, encodes and shares.
            val route = context.route ?: return
            activity.findViewById<ConstraintLayout>(R.id.activity_progress_curtain).visibility = View.VISIBLE

            // GlobalScope is not tied to the fragment's lifecycle, so the work keeps running after
            // the dialog is dismissed, and context still refers to this fragment instance.
            GlobalScope.launch {
                exportRouteToFITCourse(context, activity, route, shareContext, action)
            }
        }

        /**
         * Like exportRouteToFit, it shows the curtain and leaves encoding and sharing to
         * exportRouteToTCXCourse on a background coroutine.
         */
        fun exportRouteToTcx(context: ExportDialogFragment, action: String, shareContext: Context, activity: Activity) {
            val route = context.route ?: return
            activity.findViewById<ConstraintLayout>(R.id.activity_progress_curtain).visibility = View.VISIBLE

            GlobalScope.launch {
                exportRouteToTCXCourse(context, activity, route, shareContext, action)
            }
        }

        /**
         * Unlike the GPX paths, GpxCodec.exportRouteKml takes the route directly with no GPXFile
         * wrapper, and the file is typed with the KML MIME type.
         */
        fun exportRouteToKml(context: ExportDialogFragment, action: String, shareContext: Context, activity: Activity) {
            val route = context.route ?: return
            val filename = GpxCodec.buildFileName(route.displayReadyTitle(shareContext), "kml")
            val xmlContent = GpxCodec.exportRouteKml(route, shareContext)
            if (xmlContent != null) {
                val intent = fileShareIntent(
                    action = action,
                    filename = filename,
                    mimeType = "application/vnd.google-earth.kml+xml",
                    content = xmlContent.toByteArray(),
                    itemId = route.routeId,
                    itemType = "route",
                    fileType = "kml",
                    activity = activity,
                )
                startExport(context, intent, activity)
            }
        }

        /**
         * CSV also goes through the curtain and a coroutine, handing the route to
         * exportRouteToCSV.
         */
        fun exportRouteToCsv(context: ExportDialogFragment, action: String, shareContext: Context, activity: Activity) {
            val route = context.route ?: return
            activity.findViewById<ConstraintLayout>(R.id.activity_progress_curtain).visibility = View.VISIBLE

            GlobalScope.launch {
                exportRouteToCSV(context, activity, route, shareContext, action)
            }
        }

        /**
         * Keyed by track.uuid rather than a route id. The track goes into the GPXFile's tracks
         * list and is written as TrackKind.TRACK.
         */
        fun exportTrackToGpx(context: ExportDialogFragment, action: String, shareContext: Context, activity: Activity) {
            val track = context.track ?: return
            val filename = GpxCodec.buildFileName(track.displayReadyTitle(shareContext), "gpx")

            val gpxFile = GPXFile().apply {
                name = track.displayReadyTitle(shareContext)
                tracks = listOf(track)
            }

            val xmlContent = GpxCodec.exportGpx(gpxFile, TrackKind.TRACK, shareContext)
            if (xmlContent != null) {
                val intent = fileShareIntent(
                    action = action,
                    filename = filename,
                    mimeType = "application/gpx+xml",
                    content = xmlContent.toByteArray(),
                    itemId = track.uuid,
                    itemType = "track",
                    fileType = "gpx-track",
                    activity = activity,
                )
                startExport(context, intent, activity)
            }
        }

        /**
         * Track counterpart of exportRouteToKml: exportTrackKml takes the track directly, and the
         * share is keyed by track.uuid.
         */
        fun exportTrackToKml(context: ExportDialogFragment, action: String, shareContext: Context, activity: Activity) {
            val track = context.track ?: return
            val filename = GpxCodec.buildFileName(track.displayReadyTitle(shareContext), "kml")
            val xmlContent = GpxCodec.exportTrackKml(track, shareContext)
            if (xmlContent != null) {
                val intent = fileShareIntent(
                    action = action,
                    filename = filename,
                    mimeType = "application/vnd.google-earth.kml+xml",
                    content = xmlContent.toByteArray(),
                    itemId = track.uuid,
                    itemType = "track",
                    fileType = "kml",
                    activity = activity,
                )
                startExport(context, intent, activity)
            }
        }

        fun exportListRoutesToGpx(context: ExportDialogFragment, action: String, shareContext: Context, activity: Activity) {
            val list = context.list ?: return
            // List titles are sanitised inline instead of through buildFileName, and every
            // character other than an ASCII letter, digit, dot or hyphen becomes an underscore.
            // For example, a title "Hikes & Walks" yields "Hikes___Walks.gpx", with one underscore
            // each for the space, the ampersand and the space.
            val filename = list.displayReadyTitle(shareContext).replace("[^a-zA-Z0-9\\.\\-]".toRegex(), "_") + ".gpx"

            val gpxFile = GPXFile().apply {
                name = list.displayReadyTitle(shareContext)
                // Entries whose route is null are dropped. If none remain, the GPX file is built
                // with an empty routes list.
                routes = list.routes.mapNotNull { it.route }
            }

            val xmlContent = GpxCodec.exportGpx(gpxFile, TrackKind.ROUTE, shareContext)
            if (xmlContent != null) {
                val intent = fileShareIntent(
                    action = action,
                    filename = filename,
                    mimeType = "application/gpx+xml",
                    content = xmlContent.toByteArray(),
                    itemId = list.uuid,
                    itemType = "list",
                    fileType = "gpx-route",
                    activity = activity,
                )
                startExport(context, intent, activity)
            }
        }

        /**
         * Builds the same GPXFile and filename as exportListRoutesToGpx, but requests
         * TrackKind.TRACK and reports fileType gpx-track.
         */
        fun exportListTracksToGpx(context: ExportDialogFragment, action: String, shareContext: Context, activity: Activity) {
            val list = context.list ?: return
            val filename = list.displayReadyTitle(shareContext).replace("[^a-zA-Z0-9\\.\\-]".toRegex(), "_") + ".gpx"

            val gpxFile = GPXFile().apply {
                name = list.displayReadyTitle(shareContext)
                routes = list.routes.mapNotNull { it.route }
            }

            val xmlContent = GpxCodec.exportGpx(gpxFile, TrackKind.TRACK, shareContext)
            if (xmlContent != null) {
                val intent = fileShareIntent(
                    action = action,
                    filename = filename,
                    mimeType = "application/gpx+xml",
                    content = xmlContent.toByteArray(),
                    itemId = list.uuid,
                    itemType = "list",
                    fileType = "gpx-track",
                    activity = activity,
                )
                startExport(context, intent, activity)
            }
        }

        /**
         * Uses the same input again with TrackKind.SINGLE_TRACK and fileType gpx-track-1, so all
         * three list exports produce the same filename.
         */
        fun exportListTrackSegmentsToGpx(context: ExportDialogFragment, action: String, shareContext: Context, activity: Activity) {
            val list = context.list ?: return
            val filename = list.displayReadyTitle(shareContext).replace("[^a-zA-Z0-9\\.\\-]".toRegex(), "_") + ".gpx"

            val gpxFile = GPXFile().apply {
                name = list.displayReadyTitle(shareContext)
                routes = list.routes.mapNotNull { it.route }
            }

            val xmlContent = GpxCodec.exportGpx(gpxFile, TrackKind.SINGLE_TRACK, shareContext)
            if (xmlContent != null) {
                val intent = fileShareIntent(
                    action = action,
                    filename = filename,
                    mimeType = "application/gpx+xml",
                    content = xmlContent.toByteArray(),
                    itemId = list.uuid,
                    itemType = "list",
                    fileType = "gpx-track-1",
                    activity = activity,
                )
                startExport(context, intent, activity)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Handles a tap in the format menu. items must be the very list whose labels were given to
     * setItems, because which is used as an index into it.
     */
    class ExportTypeListener(
        val context: ExportDialogFragment,
        val items: kotlin.collections.List<Pair<ExportType, String>>,
        val shareContext: Context,
        val activity: FragmentActivity,
    ) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            val (type, _) = items[which]

            val feature: PremiumFeature = PremiumFeature.Export
            val tier = EliteTier.Legacy

            // Entitlement is checked at up to three levels in turn: the route's tier, the track's
            // tier and the account's tier. Each one is compared to Legacy with <, and the first
            // one below it opens the purchase screen and ends the click without showing the action
            // menu.
            val route = context.route
            if (route != null) {
                val isUnderLegacy = PurchaseManager.requireInstance().eliteTierForRoute(route) < tier
                if (isUnderLegacy) {
                    launchPurchase(context, feature)
                    return
                }
            }

            val track = context.track
            if (track != null) {
                val isUnderLegacy = PurchaseManager.requireInstance().eliteTierForTrack(track) < tier
                if (isUnderLegacy) {
                    launchPurchase(context, feature)
                    return
                }
            }

            // This account-wide check runs even when the route and track checks passed, so every
            // level that applies must reach Legacy.
            val isUnderLegacy = PurchaseManager.requireInstance().eliteTier < tier
            if (isUnderLegacy) {
                launchPurchase(context, feature)
                return
            }

            // The order of these three labels matters, because ExportActionListener turns the
            // tapped index into an intent action.
            MaterialAlertDialogBuilder(shareContext).apply {
                val actions: kotlin.collections.List<String> = listOf(
                    context.getString(R.string.export_open_with),
                    context.getString(R.string.export_share),
                    context.getString(R.string.export_save),
                )
                setItems(actions.toTypedArray(), ExportActionListener(type))
            }.show()
        }

        /**
         * Declared inner so it can read the outer listener's context, shareContext and activity.
         */
        inner class ExportActionListener(private val exportType: ExportType) : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                // Index 0 (open with) falls to ACTION_VIEW, 1 (share) gives ACTION_SEND and 2
                // (save) gives ACTION_CREATE_DOCUMENT, while any other index also gets
                // ACTION_VIEW.
                val intentAction = when (which) {
                    1 -> Intent.ACTION_SEND
                    2 -> Intent.ACTION_CREATE_DOCUMENT
                    else -> Intent.ACTION_VIEW
                }

                // Each format calls its companion function with the action chosen above. That
                // function reads its source from context and returns without effect if the field
                // is null.
                when (exportType) {
                    ExportType.ROUTE_TO_GPX_ROUTE -> exportRouteToGpxRoute(context, intentAction, shareContext, activity)
                    ExportType.ROUTE_TO_GPX_TRACK -> exportRouteToGpxTrack(context, intentAction, shareContext, activity)
                    ExportType.ROUTE_TO_FIT -> exportRouteToFit(context, intentAction, shareContext, activity)
                    ExportType.ROUTE_TO_TCX -> exportRouteToTcx(context, intentAction, shareContext, activity)
                    ExportType.ROUTE_TO_KML -> exportRouteToKml(context, intentAction, shareContext, activity)
                    ExportType.ROUTE_TO_CSV -> exportRouteToCsv(context, intentAction, shareContext, activity)
                    ExportType.TRACK_TO_GPX -> exportTrackToGpx(context, intentAction, shareContext, activity)
                    ExportType.TRACK_TO_FIT -> TODO()
                    ExportType.TRACK_TO_TCX -> TODO()
                    ExportType.TRACK_TO_KML -> exportTrackToKml(context, intentAction, shareContext, activity)
                    ExportType.LIST_TO_GPX_ROUTES -> exportListRoutesToGpx(context, intentAction, shareContext, activity)
                    ExportType.LIST_TO_GPX_TRACKS -> exportListTracksToGpx(context, intentAction, shareContext, activity)
                    ExportType.LIST_TO_GPX_TRACK_SEGMENTS -> exportListTrackSegmentsToGpx(context, intentAction, shareContext, activity)
                }
            }
        }
    }

    /**
     * Options are appended in the order route, track, list, and every field that is set
     * contributes its entries. With a route and a list set there are nine entries, and index 6 is
     * LIST_TO_GPX_ROUTES. With none set, the dialog has no items.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val shareContext: Context = requireContext()
        val activity = requireActivity()

        val builder = MaterialAlertDialogBuilder(shareContext)

        var exportTypes: kotlin.collections.List<Pair<ExportType, String>> = listOf()

        if (route != null) {
            exportTypes += listOf(
                Pair(ExportType.ROUTE_TO_GPX_ROUTE, getString(R.string.export_type_gpx_route)),
                Pair(ExportType.ROUTE_TO_GPX_TRACK, getString(R.string.export_type_gpx_track)),
                Pair(ExportType.ROUTE_TO_FIT, getString(R.string.export_type_fit_course)),
                Pair(ExportType.ROUTE_TO_TCX, getString(R.string.export_type_tcx_course)),
                Pair(ExportType.ROUTE_TO_KML, getString(R.string.export_type_kml)),
                Pair(ExportType.ROUTE_TO_CSV, getString(R.string.export_type_csv)),
            )
        }

        if (track != null) {
            exportTypes += listOf(
                Pair(ExportType.TRACK_TO_GPX, getString(R.string.export_type_gpx_track)),
                Pair(ExportType.TRACK_TO_KML, getString(R.string.export_type_kml)),
            )
        }

        if (list != null) {
            exportTypes += listOf(
                Pair(ExportType.LIST_TO_GPX_ROUTES, getString(R.string.export_type_list_gpx_routes)),
                Pair(ExportType.LIST_TO_GPX_TRACKS, getString(R.string.export_type_list_gpx_tracks)),
                Pair(ExportType.LIST_TO_GPX_TRACK_SEGMENTS, getString(R.string.export_type_list_gpx_track_segments)),
            )
        }

        // The labels and the listener share exportTypes, which keeps the tap index and the
        // ExportType aligned.
        builder.setItems(
            exportTypes.map { (_, name) -> name }.toTypedArray(),
            ExportTypeListener(this, exportTypes, shareContext, activity)
        )

        return builder.create()
    }

    /**
     * Does nothing if a trip is already cached or no route is set. Otherwise it asks
     * RoutingService for guidance along the route's coordinates and waits on the result with
     * get(). A result that is not a Trip is stored as null.
     */
    suspend fun loadTripSync() {
        if (trip != null) return
        val route = route ?: return
        // The guidance endpoint answers with the trip: its legs, maneuvers and times.
        val trip = RoutingService.instance.guidance(route.coordinates, route.activityType).get() as? Trip
        // Copies the route's activity type onto the trip, and the safe call skips this when the
        // cast gave null.
        trip?.activity = route.activityType
        this.trip = trip
    }

    override fun onResume() {
        super.onResume()
        // Logged on every resume, so coming back to the dialog counts as another view.
        Analytics.logScreenView("export", "ExportDialogFragment")
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Showing a dialog does not pause its parent fragment, so this re-runs the parent's
        // onResume code by hand. With no parent fragment, nothing happens.
        parentFragment?.onResume()
    }

    /**
     * Public entry point with the same effect as the companion's startExport.
     */
    fun startExport(intent: Intent, activity: Activity) {
        launchExportIntent(intent, activity)
    }

    /**
     * Uses the activity's startActivityForResult, so the result goes to the activity, not to this
     * fragment. For a save, intent.data is first passed to MainActivity.setPendingUri, and that
     * step is skipped when the activity is not a MainActivity.
     */
    private fun launchExportIntent(intent: Intent, activity: Activity) {
        if (intent.action == Intent.ACTION_CREATE_DOCUMENT) {
            (activity as? MainActivity)?.setPendingUri(intent.data)
        }

        // 28371 is the request code for export results
        activity.startActivityForResult(intent, 28371)
    }
}
