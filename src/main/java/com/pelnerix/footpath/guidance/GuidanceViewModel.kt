/*
 * Holds the display state for the guidance screen, taken from the TrackManager's guidance engine
 * and tracker. Callers run updatePrompts, which fills the banner, current-maneuver, upcoming-list,
 * proceed-to and off-route fields in fixed blocks; a block skips itself when the engine or a
 * maneuver it needs is absent. Maneuver icons are rendered on demand and cached by maneuver id,
 * and at the end of each update, entries before the last matched index are dropped. The engine and
 * the tracker are looked up on every access, so members that read them throw when TrackManager has
 * no instance.
 */
package com.pelnerix.footpath.guidance

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import androidx.lifecycle.AndroidViewModel
import androidx.preference.PreferenceManager
import com.pelnerix.footpath.R
import com.pelnerix.footpath.api.addingSeconds
import com.pelnerix.footpath.api.cropToTransparentPixels
import com.pelnerix.footpath.api.toPoint
import com.pelnerix.footpath.models.Maneuver
import com.pelnerix.footpath.guidance.tracking.TrackRecorder
import com.pelnerix.footpath.ui.CompassIconFactory
import com.pelnerix.footpath.utils.DistanceUnit
import com.pelnerix.footpath.utils.DurationFormatter
import com.pelnerix.footpath.utils.GeoLines
import com.pelnerix.footpath.utils.RoundedDistanceFormatter
import com.mapbox.turf.TurfMeasurement
import java.text.DateFormat
import java.util.Date

class GuidanceViewModel(application: Application) : AndroidViewModel(application) {
    private val appContext: Context get() = getApplication<Application>().applicationContext
    /**
     * Read on every access, so a replaced engine is picked up. Throws if TrackManager.getInstance() is
     * null; the engine itself may still be null.
     */
    private val trackState: GuidanceEngine?
        get() = (TrackManager.getInstance() ?: throw IllegalStateException("TrackManager must be initialized")).guidance
    private val trackerService: TrackRecorder?
        get() = (TrackManager.getInstance() ?: throw IllegalStateException("TrackManager must be initialized")).tracker
    /**
     * Kept apart from offRouteFormatter because the off-route block sets convertToMeters on its
     * own formatter, and this one never gets that setting.
     */
    private val distanceFormatter = RoundedDistanceFormatter(appContext)
    private val offRouteFormatter = RoundedDistanceFormatter(appContext)

    init {
        DurationFormatter(appContext)
    }

    private val timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT)

    /**
     * Fallback icon for the "remain" banner: a compass rendered at angle 0 with an empty list, in
     * the guidance colours, then passed through cropToTransparentPixels.
     */
    private val defaultBitmap = run {
        val icon = CompassIconFactory.renderCompassIcon(0f, listOf(), appContext.resources.getColor(R.color.colorGuidancePrimary, null), appContext.resources.getColor(R.color.colorGuidanceBackground, null))
        icon.cropToTransparentPixels()
    }

    /**
     * Icons keyed by maneuver id. getManeuverBitmap adds entries only when its cache flag is true,
     * and the last block of updatePrompts removes them.
     */
    private var bitmapCache = mutableMapOf<String, Bitmap>()
    /**
     * Id behind the banner fields. In the near and continue paths, the banner is rewritten only
     * when this id changes; the "remain" path rewrites it on every update.
     */
    var lastManeuverId: String? = null
        private set
    /**
     * Id of the maneuver after the current one; each change calls updateUpcomingManeuvers.
     */
    var upcomingManeuverId: String? = null
        private set
    var offRoute = false
        private set
    var currentBitmap: Bitmap? = null
        private set
    var maneuverBitmap: Bitmap? = null
        private set
    var bannerText: String? = null
        private set
    var bannerDirection: String? = null
        private set
    var bannerIcon: String? = null
        private set
    var distancePrompt: String? = null
        private set
    var currentManeuverId: String? = null
        private set
    var currentDirection: String? = null
        private set
    var currentIcon: String? = null
        private set
    var upcomingManeuvers: MutableList<Maneuver> = mutableListOf()
        private set
    var proceedToLabel: String? = null
        private set
    var proceedToDestination: String? = null
        private set
    var offRouteText: String? = null
        private set

    /**
     * Returns a cached icon whenever one exists, whatever the flag says. Otherwise it renders a
     * new icon, stores it only if cache is true and the icon is non-null, and returns it, which
     * may be null.
     */
    fun getManeuverBitmap(maneuver: Maneuver, cache: Boolean): Bitmap? {
        val bitmap = bitmapCache[maneuver.id]
        if (bitmap != null) {
            return bitmap
        }
        val newBitmap = maneuver.createManeuverIcon(
            appContext,
            appContext.resources.getColor(R.color.colorGuidancePrimary, null),
            appContext.resources.getColor(R.color.colorOnPrimaryLight, null),
            appContext.resources.getColor(R.color.colorGuidanceBackground, null),
        )
        newBitmap?.let {
            if (cache) {
                bitmapCache[maneuver.id] = newBitmap
            }
        }
        return newBitmap
    }

    /**
     * True when the maneuver before the leg maneuver, or failing that the previous maneuver, has
     * type "discontinuity". It is false when the engine is absent or both maneuvers are null.
     */
    val isDiscontinuity: Boolean
        get() {
            val maneuver = trackState?.previousLegManeuver ?: trackState?.previousManeuver
            return maneuver?.maneuverType == "discontinuity"
        }

    /**
     * Checks run in order. With no engine, guidance is shown. An empty maneuver list, off-route or
     * a discontinuity hides it. A tracker that does not use location heading, with
     * distanceTravelled not above 30, shows it. In every other case the TrackManager's
     * isGuidanceShown flag decides.
     */
    val isGuidanceHidden: Boolean
        get() {
            val guidance = trackState ?: return false
            if (guidance.tertiaryManeuvers.isEmpty()) {
                return true
            }
            if (guidance.isOffRoute || isDiscontinuity) {
                return true
            }
            val tracker = trackerService
            if (tracker != null && !tracker.shouldUseLocationHeading() && !(guidance.distanceTravelled > 30)) {
                return false
            }
            val trackManager = TrackManager.getInstance() ?: throw IllegalStateException("TrackManager must be initialized")
            return !trackManager.isGuidanceShown
        }

    /**
     * The list is replaced only when its size differs from the engine's sorted maneuvers, so a
     * list of the same size keeps its current entries.
     */
    private fun updateUpcomingManeuvers() {
        val guidance = trackState ?: return
        val tertiaryManeuvers = guidance.sortedTertiaryManeuvers
        if (upcomingManeuvers.size != tertiaryManeuvers.size) {
            upcomingManeuvers = tertiaryManeuvers.toMutableList()
        }
    }

    /**
     * Each block below sits in its own run scope, so return@run ends only that block and the later
     * blocks still run.
     */
    fun updatePrompts() {
        // LEG MANEUVER WARNING
        run {
            val guidance = trackState ?: return@run
            val firstManeuver = guidance.previousLegManeuver ?: guidance.previousManeuver ?: return@run
            val secondManeuver = guidance.legManeuver ?: return@run
            val tertiaryManeuver = guidance.tertiaryManeuver ?: return@run
            val distanceRemaining = guidance.distanceRemainingTo(tertiaryManeuver)
            val distanceToPoint = guidance.distanceToManeuver(tertiaryManeuver)
            // The threshold is the maneuver's own distanceThreshold, or else 30 plus the accuracy
            // margin; a margin of 8 gives 38.
            val maxDistanceToPoint = tertiaryManeuver.shape.distanceThreshold ?: (30 + guidance.accuracyMargin)
            // Near means the leg maneuver is the current tertiary maneuver, and either
            // distanceRemainingTo is under 12 or distanceToManeuver is under the threshold.
            if ((secondManeuver.id == tertiaryManeuver.id) && ((distanceRemaining < 12 || distanceToPoint < maxDistanceToPoint))) {
                if (tertiaryManeuver.id != lastManeuverId) {
                    lastManeuverId = tertiaryManeuver.id
                    maneuverBitmap = getManeuverBitmap(tertiaryManeuver, true)
                    bannerText = tertiaryManeuver.banner.exit ?: tertiaryManeuver.banner.prompt
                    bannerDirection = tertiaryManeuver.banner.title
                    bannerIcon = tertiaryManeuver.banner.subtitle
                }
            } else {
                val distanceToFirstManeuver = guidance.distanceRemainingTo(secondManeuver)
                val distanceToSecondManeuver = guidance.distanceToManeuver(secondManeuver)
                val maxDistanceToFirstManeuver = secondManeuver.shape.distanceThreshold ?: (30 + guidance.accuracyMargin)
                // When the leg maneuver is not near either, the banner falls back to the "remain"
                // string, with the previous maneuver's title and the compass icon.
                if (!(distanceToFirstManeuver < 12 || distanceToSecondManeuver < maxDistanceToFirstManeuver)) {
                    lastManeuverId = firstManeuver.id
                    maneuverBitmap = defaultBitmap
                    bannerText = appContext.getString(R.string.guidance_prompt_remain)
                    bannerDirection = firstManeuver.banner.title
                    bannerIcon = null
                } else {
                    // Equal banner titles on the two maneuvers pick the remain string; different
                    // titles pick the continue string.
                    val directions = if (firstManeuver.banner.title == secondManeuver.banner.title) R.string.guidance_prompt_remain else R.string.guidance_prompt_continue
                    if (secondManeuver.id != lastManeuverId) {
                        lastManeuverId = secondManeuver.id
                        // cache is false here, so this icon is not stored in bitmapCache.
                        maneuverBitmap = getManeuverBitmap(secondManeuver, false)
                        bannerText = appContext.getString(directions)
                        bannerDirection = secondManeuver.banner.title
                        bannerIcon = secondManeuver.banner.subtitle
                    }
                }
            }
        }

        // MANEUVER WARNINGS
        run {
            val guidance = trackState ?: return@run
            val tertiaryManeuver = guidance.tertiaryManeuver ?: return@run
            val legManeuver = guidance.legManeuver ?: return@run
            val distanceRemaining = guidance.distanceRemainingTo(tertiaryManeuver)
            val maneuverDistance = guidance.distanceToManeuver(tertiaryManeuver)
            val maxManeuverDistance = tertiaryManeuver.shape.distanceThreshold ?: (30.0 + guidance.accuracyMargin)
            // Recomputed on every update. Units are nautical when isUsingDefaultUnits is true, and
            // the current unit setting otherwise.
            distancePrompt = trackState?.let {
                distanceFormatter.unitSystem = if (isUsingDefaultUnits) DistanceUnit.NAUTICAL else DistanceUnit.getCurrentUnits(appContext)
                val distance = it.distanceToManeuver(tertiaryManeuver)
                appContext.getString(R.string.guidance_prompt_distance, distanceFormatter.formatDistanceShort(distance))
            }
            if (currentManeuverId != tertiaryManeuver.id) {
                currentManeuverId = tertiaryManeuver.id
                currentBitmap = getManeuverBitmap(tertiaryManeuver, true)
                currentDirection = tertiaryManeuver.banner.title
                currentIcon = tertiaryManeuver.banner.subtitle
            }
            // The same nearness test as in the banner block, which decides whether the next
            // maneuver is shown as upcoming.
            val nearManeuver = legManeuver.id == tertiaryManeuver.id && (distanceRemaining < 12.0 || maneuverDistance < maxManeuverDistance)
            if (nearManeuver) {
                // The first maneuver that getManeuversWithin returns for the current maneuver
                // becomes the upcoming one.
                val maneuverAfter = guidance.getManeuversWithin(tertiaryManeuver, guidance.tertiaryManeuvers).firstOrNull()
                if (maneuverAfter != null) {
                    if (maneuverAfter.id != upcomingManeuverId) {
                        upcomingManeuverId = maneuverAfter.id
                        updateUpcomingManeuvers()
                        val bitmap = getManeuverBitmap(maneuverAfter, true)
                        val label = appContext.getString(R.string.guidance_prompt_then)
                        val title = maneuverAfter.banner.title
                        val icon = maneuverAfter.banner.subtitle
                    }
                } else if (upcomingManeuverId != null) {
                    upcomingManeuverId = null
                    updateUpcomingManeuvers()
                }
            } else if (currentManeuverId != upcomingManeuverId) {
                upcomingManeuverId = currentManeuverId
                updateUpcomingManeuvers()
            }
        }

        // PROCEED TO WARNING
        run {
            val guidance = trackState ?: return@run
            // Both proceed-to fields are cleared when there is no announce point. When there is
            // one, both still stay null if nextManeuver is null.
            if (guidance.announcePoint == null) {
                proceedToLabel = null
                proceedToDestination = null
            } else {
                val maneuver = guidance.nextManeuver
                proceedToLabel = maneuver?.let { appContext.getString(R.string.guidance_compass_proceedTo) }
                proceedToDestination = maneuver?.banner?.title
            }
        }

        // OFF ROUTE WARNING
        run {
            val closestPoint = trackState?.matchedPoint()
            val location = trackerService?.lastLocation
            // A missing match or a missing location fix clears the off-route state instead of
            // keeping the old text.
            if (closestPoint == null || location == null) {
                offRouteText = null
                offRoute = false
                return@run
            }
            // Distance in meters from the matched point to the last location. Only values above 15
            // set offRoute: 16.2 sets it, 15.0 does not.
            val dist = TurfMeasurement.distance(closestPoint, location.toPoint(), "meters")
            offRouteFormatter.apply {
                // The same unit choice as the distance prompt, with the condition written
                // inverted.
                unitSystem = if (!isUsingDefaultUnits) DistanceUnit.getCurrentUnits(appContext) else DistanceUnit.NAUTICAL
                convertToMeters = true
            }
            offRouteText = appContext.getString(R.string.guidance_compass_distanceOffRoute, offRouteFormatter.formatDistanceShort(dist))
            offRoute = dist > 15
        }

        // REFRESH UPCOMING MANEUVERS
        run {
            // Fills the list on the first update or after it has become empty.
            if (upcomingManeuvers.isEmpty()) {
                updateUpcomingManeuvers()
            }
        }

        // CLEAR BITMAP CACHE
        run {
            val guidance = trackState ?: return@run
            val index = guidance.lastMatchedIndex ?: return@run
            // Removes the cached icons of the maneuvers that previousManeuvers(index) returns, so
            // the cache does not keep growing.
            for (maneuver in guidance.tertiaryManeuvers.previousManeuvers(index)) {
                bitmapCache.remove(maneuver.id)
            }
        }
    }

    /**
     * True only when the track's activity profile has nautical set to true and the fph_units
     * preference matches no DistanceUnit value. A missing profile, or a preference that matches a
     * value, gives false. An unset preference reads as "system".
     */
    private val isUsingDefaultUnits: Boolean
        get() {
            val unitConstant = trackerService?.track?.activity?.profile?.nautical
            if (unitConstant != true) {
                return false
            }
            val unitsPreference = PreferenceManager.getDefaultSharedPreferences(appContext).getString("fph_units", "system")
            val unit = unitsPreference?.let { preference -> DistanceUnit.values().firstOrNull { it.value == preference } }
            return unit == null
        }

    val arrivalTime: String
        get() {
            // Passes distanceRemaining() to addingSeconds on the current date; with no engine, the
            // result is the current time.
            val time = Date().addingSeconds(trackState?.distanceRemaining() ?: 0.0)
            return timeFormat.format(time)
        }

    /**
     * Returns -1.0 when the tracker, its last location or the announce point is missing. Otherwise
     * it returns the angle difference between the tracker heading and the bearing from the
     * location to the announce point.
     */
    fun getDistanceFromTrack(): Double {
        val tracker = trackerService ?: return -1.0
        val location = tracker.lastLocation ?: return -1.0
        val closestPoint = trackState?.announcePoint ?: return -1.0
        val bearingToCurrentLocation = GeoLines.bearing(location.toPoint(), closestPoint)
        return GeoLines.angleDifference(tracker.heading, bearingToCurrentLocation)
    }
}
