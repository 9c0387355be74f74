/*
 * Turns a stream of device locations into spoken turn-by-turn guidance along the first leg of a
 * Trip. Each onLocationUpdate call drops fixes that barely moved and derives speed and heading
 * from consecutive fixes. It then snaps the fix onto the leg's points to set closestPoint and
 * matchedLocation, where a null matchedLocation means off route, moves announcePoint a little
 * ahead and runs updateVoiceAnnouncements. That announcement logic reads the weight-nested
 * maneuver lists and four last-id markers, so each cue fires once per maneuver until
 * resetAndAnnounce clears them. Distances to maneuvers are metres along the points, while
 * distanceRemainingTo works on maneuver timestamps scaled by speedRatio.
 */
package com.pelnerix.footpath.guidance

import android.content.Context
import android.location.Location
import android.os.Build
import com.pelnerix.footpath.R
import com.pelnerix.footpath.api.clampedTo
import com.pelnerix.footpath.api.toPoint
import com.pelnerix.footpath.models.Maneuver
import com.pelnerix.footpath.models.Trip
import com.pelnerix.footpath.audio.CueType
import com.pelnerix.footpath.platform.DeviceLocaleProvider
import com.pelnerix.footpath.utils.DistanceFormatter3
import com.pelnerix.footpath.utils.DistanceUnit
import com.pelnerix.footpath.utils.GeoLines
import com.pelnerix.footpath.utils.IndexedPoint
import com.mapbox.geojson.LineString
import com.mapbox.geojson.Point
import com.mapbox.turf.TurfConversion
import com.mapbox.turf.TurfMeasurement
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import timber.log.Timber

/**
 * The trip must have at least one leg: the maneuver lists and the points are read through
 * trip.legs.first(), which throws on an empty list. All guidance state lives in the plain fields
 * below, and every public entry point reads and writes them.
 */
class GuidanceEngine(val trip: Trip, private val context: Context) {

    /**
     * Receives every announcement; while it is null, announcements are still built and logged but
     * go nowhere.
     */
    private var callback: AnnouncementListener? = null

    /**
     * Previous fix as stored at the end of onLocationUpdate, meaning the copy with derived speed
     * and bearing rather than the raw Location. It is only replaced when a fix passes the
     * minimum-movement check.
     */
    private var lastLocation: Location? = null
    /**
     * Set only when a fix is usable: to the snapped fix carrying the segment bearing, or to null
     * when no candidate matched. isOffRoute is exactly this being null.
     */
    private var matchedLocation: Location? = null

    /** Distance travelled reported by GPS */
    var distanceTravelled = 0.0
        /**
         * Grows only on matched fixes whose previous fix was also usable, by the straight-line
         * distance between the two fixes. It centres the regression and progression windows used
         * when matching.
         */
        private set
    /**
     * Position on the route as an index into points plus the snapped point. Off route it still
     * gets the nearest route point, so it can be non-null while matchedLocation is null.
     */
    private var closestPoint: IndexedPoint? = null

    /**
     * Point along the route a little ahead of the matched position, used for directions
     */
    var announcePoint: Point? = null
        private set

    /**
     * Index into the route points of [announcePoint]
     */
    private var maneuverIndex: Int? = null

    /**
     * Last maneuver we alerted
     */
    private var lastAlertedManeuver: String? = null
    /**
     * Together with lastAlertedManeuver, these record which maneuver ids were already alerted,
     * started, spoken and completed. updateVoiceAnnouncements compares them with the current
     * secondary and tertiary ids to decide which cue is still due.
     */
    private var lastStartedManeuver: String? = null
    private var lastSpokenManeuver: String? = null
    private var lastCompletedManeuver: String? = null

    /**
     * Multiplier applied to every maneuver timestamp and to trip.duration; it stays 1.0 until
     * setSpeedRatio receives a speed.
     */
    private var speedRatio: Double = 1.0

    /**
     * Seeded with 0, so lastMatchedIndex is 0 before any match. It is trimmed from the front to
     * ten entries and never emptied.
     */
    private val matchedIndices: MutableList<Int> = mutableListOf(0)
    /**
     * Holds the distanceTravelled value recorded with each matched index after the first; it is
     * trimmed in step with matchedIndices.
     */
    private val matchedDistances: MutableList<Double> = ArrayList()

    /**
     * Total geometric length of the leg in metres, computed once; 0.0 when there are fewer than
     * two points.
     */
    private val routeLength: Double

    /**
     * Reads only the points getter, which goes straight to trip. That is why it works here, before
     * the maneuver lists declared below are initialised.
     */
    init {
        // calc length
        val points = points
        routeLength = if (points.size < 2) {
            0.0
        } else {
            // Adds the Turf distance of each consecutive pair; for example, points 50 m and then
            // 70 m apart give 120.
            val path = LineString.fromLngLats(points).coordinates()
            var previous = path[0]
            var totalDistance = 0.0
            for (j in 1 until path.size) {
                val next = path[j]
                totalDistance += TurfMeasurement.distance(previous, next, "meters")
                previous = next
            }
            totalDistance
        }
    }

    /**
     * All maneuvers of the first leg, in the order the trip gives them; the filtered lists below
     * keep that order.
     */
    private val maneuvers: List<Maneuver> = trip.legs.first().maneuvers

    /**
     * The weight tiers nest: leg is weight > 0, secondary > 1 and tertiary > 2. A weight-3
     * maneuver therefore appears in all three lists, and a weight-1 maneuver only in this one.
     */
    private val legManeuvers: List<Maneuver> = maneuvers.filter { it.weight > 0 }

    private val secondaryManeuvers: List<Maneuver> = legManeuvers.filter { it.weight > 1 }

    val tertiaryManeuvers: List<Maneuver> = secondaryManeuvers.filter { it.weight > 2 }

    /**
     * A getter, so each access reads trip.legs.first() anew.
     */
    private val points: List<Point>
        get() = trip.legs.first().points

    /**
     * @return last good point of the guidance in case we have lost the location
     */
    fun matchedPoint(): Point? = closestPoint?.point ?: matchedLocation?.toPoint()

    /**
     * Twice the matched fix's accuracy, capped at 30; it is 0 while off route. An accuracy of 8
     * gives 16, and an accuracy of 20 gives 30.
     */
    val accuracyMargin: Double
        get() = min(30.0, 2 * (matchedLocation?.accuracy ?: 0f).toDouble())

    /**
     * Chooses between the upcoming tertiary maneuver, or the first tertiary one when none is
     * upcoming, and the last maneuver that previousManeuvers yields for the index just before
     * announcePoint. Off route the latter always wins. On route the tertiary one wins only when
     * its shape begins at a lower index. With no announcePoint index yet, or no earlier maneuver,
     * the tertiary choice is returned.
     */
    val nextManeuver: Maneuver?
        get() {
            val next = tertiaryManeuver ?: tertiaryManeuvers.firstOrNull()
            val maneuverIndex = maneuverIndex ?: return next
            val offRouteManeuver =
                maneuvers.previousManeuvers(maneuverIndex - 1).lastOrNull() ?: return next
            if (isOffRoute) {
                return offRouteManeuver
            } else if (next != null && next.shape.beginShapeIndex < offRouteManeuver.shape.beginShapeIndex) {
                return next
            } else {
                return offRouteManeuver
            }
        }

    /**
     * The trip's own language when it is set, otherwise the device locale, so every formatted
     * instruction follows the route language.
     */
    val languageTag: String
        get() = trip.language ?: DeviceLocaleProvider(context).locale.toLanguageTag()

    /**
     * Never null in practice, because matchedIndices is seeded and only trimmed when it holds more
     * than ten entries.
     */
    val lastMatchedIndex: Int?
        get() = matchedIndices.lastOrNull()

    /**
     * Next secondary maneuver from the last matched index on, as selected by upcomingManeuvers;
     * the two getters below do the same for the leg and tertiary tiers.
     */
    val secondaryManeuver: Maneuver?
        get() {
            return secondaryManeuvers.upcomingManeuvers(lastMatchedIndex ?: return null).firstOrNull()
        }

    val legManeuver: Maneuver?
        get() {
            return legManeuvers.upcomingManeuvers(lastMatchedIndex ?: return null).firstOrNull()
        }

    val tertiaryManeuver: Maneuver?
        get() {
            return tertiaryManeuvers.upcomingManeuvers(lastMatchedIndex ?: return null).firstOrNull()
        }

    /**
     * The last maneuver from the full list before the matched index; continue announcements fall
     * back to it when previousLegManeuver is null.
     */
    val previousManeuver: Maneuver?
        get() {
            return maneuvers.previousManeuvers(lastMatchedIndex ?: return null).lastOrNull()
        }

    val previousLegManeuver: Maneuver?
        get() {
            return legManeuvers.previousManeuvers(lastMatchedIndex ?: return null).lastOrNull()
        }

    /**
     * Tertiary maneuvers from the last matched index on, or the whole tier if there were no index.
     */
    val sortedTertiaryManeuvers: List<Maneuver>
        get() {
            return lastMatchedIndex?.let { tertiaryManeuvers.upcomingManeuvers(it) } ?: tertiaryManeuvers
        }

    /**
     * Planned speed divided by speedRatio, so after setSpeedRatio(s) it equals s. For example,
     * distance 1000 and duration 800 with s = 1.0 give a ratio of 1.25 and an averageSpeed of 1.0.
     */
    val averageSpeed: Double?
        get() = trip.distance / trip.duration / speedRatio

    /**
     * Left-hand modifiers map to the left cue and right-hand ones to the right cue; straight,
     * u-turns and any other value fall back to Default.
     */
    fun getNotificationStyle(maneuver: Maneuver): CueType {
        return when (maneuver.maneuverModifier) {
            "sharp_left", "slight_left", "left" -> CueType.NavigationLeft
            "slight_right", "right", "sharp_right" -> CueType.NavigationRight
            else -> CueType.Default
        }
    }

    /**
     * Normalises the difference between the matched bearing and the given one into [-180, 180) and
     * compares its magnitude. Matched 350 against 10 gives (520 % 360 + 360) % 360 - 180 = -20,
     * which is within a threshold of 60. A bearing of -1.0 always passes, and the check always
     * fails while off route.
     */
    fun isBearingWithin(bearing: Double, threshold: Double): Boolean {
        val matchedLocation = matchedLocation ?: return false
        return !(abs(((matchedLocation.bearing - bearing + 180) % 360.0 + 360) % 360 - 180) > threshold) || bearing == -1.0
    }

    /**
     * Near means less than 12 scaled time units remain, or the metre distance is under the
     * maneuver's threshold (default 30) plus accuracyMargin. With accuracy 10 that margin is 50 m,
     * and at multiplier 2 it is 100 m. Callers use 1.0 for the alert and 2.0 to hold back
     * warnings.
     */
    fun isNearManeuver(multiplier: Double): Boolean {
        val maneuver = secondaryManeuver ?: return false
        val distanceRemaining = distanceRemainingTo(maneuver)
        val distanceToManeuver = distanceToManeuver(maneuver)
        val maneuverMargin =
            (maneuver.shape.distanceThreshold ?: 30.0) + accuracyMargin
        return distanceRemaining < 12.0 * multiplier || distanceToManeuver < maneuverMargin * multiplier
    }

    val isOffRoute: Boolean
        get() = matchedLocation == null

    /**
     * The event names the kind of cue; the cue is null for the warning emitted in
     * updateVoiceAnnouncements.
     */
    interface AnnouncementListener {
        fun onAnnouncement(event: GuidanceEvent, text: String, cue: CueType?)
    }

    fun setCallback(callback: AnnouncementListener) {
        this.callback = callback
    }

    /**
     * Null restores 1.0. Otherwise the planned speed is divided by the given one, so a slower
     * walker stretches every timestamp: a planned speed of 1.25 and a speed of 1.0 give a ratio of
     * 1.25, and a maneuver at timestamp 100 then counts as 125.
     */
    fun setSpeedRatio(speed: Double?) {
        this.speedRatio = speed?.let { (trip.distance / trip.duration / it) } ?: 1.0
    }

    /**
     * Takes maneuvers after the given one's shape end while their scaled timestamp gap stays
     * within 18. With timestamp 100 and ratio 1.25, a maneuver at 110 (gap 12.5) is kept and one
     * at 116 (gap 20) ends the run.
     */
    fun getManeuversWithin(
        maneuver: Maneuver,
        collection: List<Maneuver>,
    ): List<Maneuver> = collection.upcomingManeuvers(maneuver.shape.endShapeIndex)
        .takeWhile { !((it.timestamp - maneuver.timestamp) * speedRatio > 18.0) }

    /**
     * Accepts a fix when its speed exceeds 0.44 or when no previous fix exists. On API 26+, a fix
     * that reports vertical accuracy must also have a positive vertical accuracy.
     */
    private fun isLocationUsable(location: Location) =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            location.hasVerticalAccuracy()
        ) {
            (location.speed > 0.44 || lastLocation == null) && location.verticalAccuracyMeters > 0
        } else {
            location.speed > 0.44 || lastLocation == null
        }

    /**
     * Starts from the default text and only refines it when a last fix, an announce point and a
     * matched point all exist. The direction compares the heading with the bearing from the last
     * fix to announcePoint, and the distance is from the nearest route point to the last fix.
     */
    private fun announceOffRoute(bearing: Double?) {
        var description: String = context.getString(R.string.guidance_announcement_proceed_default)
        val lastLocation = lastLocation
        val realAnnouncePoint = announcePoint
        val matchedPoint = matchedPoint()
        if (lastLocation != null && realAnnouncePoint != null && matchedPoint != null) {
            // An explicit bearing from the caller wins over the heading derived from fixes.
            val heading = bearing ?: lastLocation.bearing.toDouble()
            val destinationAngle = GeoLines.bearing(lastLocation.toPoint(), realAnnouncePoint)
            val angleDifference = GeoLines.angleDifference(heading, destinationAngle)
            val formatter = DistanceFormatter3(context)
            val distance =
                formatter.formatDistanceShort(GeoLines.distanceMeters(matchedPoint, lastLocation.toPoint()))
            // Bands by magnitude: under 22 is straight, under 68 is ahead-left or ahead-right,
            // under 135 is left or right, and anything else is behind. Positive differences pick
            // the right-hand strings, so -40 yields the ahead-left text.
            if (abs(angleDifference) < 22) {
                description =
                    context.getString(R.string.guidance_announcement_offRoute_straight, distance)
            } else if (abs(angleDifference) < 68) {
                description = if (angleDifference > 0) {
                    context.getString(R.string.guidance_announcement_offRoute_aheadRight, distance)
                } else {
                    context.getString(R.string.guidance_announcement_offRoute_aheadLeft, distance)
                }
            } else if (abs(angleDifference) < 135) {
                description = if (angleDifference > 0) {
                    context.getString(R.string.guidance_announcement_offRoute_right, distance)
                } else {
                    context.getString(R.string.guidance_announcement_offRoute_left, distance)
                }
            } else {
                description = context.getString(R.string.guidance_announcement_offRoute_behind, distance)
            }
        }
        callback?.onAnnouncement(GuidanceEvent.OffRoute, description, CueType.Error)
        Timber.d(
            "[voice] off route $description (${lastCompletedManeuver?.take(5)},${
                lastSpokenManeuver?.take(
                    5
                )
            },${lastStartedManeuver?.take(5)})"
        )
    }

    /**
     * Speaks a direction back toward the route plus the next maneuver's banner title; nothing is
     * announced when nextManeuver is null.
     */
    private fun announceOffRouteProceed(bearing: Double?) {
        val maneuver = nextManeuver ?: return
        val instruction = buildProceedInstruction(bearing)
        // The final tertiary maneuver is named with the destination string instead of its banner.
        val nextString = if (maneuver.id == tertiaryManeuvers.lastOrNull()?.id) {
            context.getString(R.string.guidance_announcement_untilComponent_destination)
        } else maneuver.banner.title
        // A null banner title falls back to the generic proceed text, which carries only the
        // direction.
        val localized = nextString?.let {
            context.getString(R.string.guidance_announcement_proceed, instruction, it)
        } ?: context.getString(R.string.guidance_announcement_proceed_generic, instruction)

        val string = formatInstructionText(localized, languageTag)
        callback?.onAnnouncement(GuidanceEvent.OffRoute, string, CueType.Error)

        Timber.d(
            "[voice] off route $string (${lastCompletedManeuver?.take(5)},${
                lastSpokenManeuver?.take(
                    5
                )
            },${lastStartedManeuver?.take(5)})"
        )
    }

    /** Counts the earlier maneuvers that pass a cross street in the same direction as [maneuver]; null when going straight */
    private fun countTurnsOntoStreet(maneuver: Maneuver): Int? {
        // Keeps maneuvers that previousManeuvers yields before the target's start and that
        // upcomingManeuvers yields from the matched index, and counts those with an intersection
        // whose modifier equals the target's modifier. Straight targets return null, and so does
        // an unmatched state.
        val index = lastMatchedIndex ?: return null
        val instructions = maneuvers
            .previousManeuvers(maneuver.shape.beginShapeIndex)
            .upcomingManeuvers(index)
            .filter { it2 ->
                it2.intersections.any { it3 ->
                    it3.modifier == maneuver.maneuverModifier
                }
            }

        if (maneuver.maneuverModifier == "straight") return null

        return instructions.count()
    }

    /**
     * A single element is returned unchanged; otherwise the items are joined with the localised
     * separator.
     */
    private fun joinThen(list: List<String>): String {
        val joiner = context.getString(R.string.guidance_announcement_thenSeparator)
        return list.joinToString(joiner)
    }

    /**
     * Exactly one matching intersection beforehand swaps the turnLeft and turnRight resource texts
     * for the secondLeft and secondRight ones; any other count leaves the instruction as
     * formatted.
     */
    private fun buildInstruction(maneuver: Maneuver): String {
        val instruction = formatInstructionText(maneuver.instruction, languageTag)

        val leftCount = countTurnsOntoStreet(maneuver)
        return if (leftCount != null && leftCount == 1) {
            val left = context.getString(R.string.guidance_announcement_turnLeft)
            val right = context.getString(R.string.guidance_announcement_turnRight)
            val firstLeft = context.getString(R.string.guidance_announcement_secondLeft)
            val firstRight = context.getString(R.string.guidance_announcement_secondRight)
            instruction.replace(left, firstLeft).replace(right, firstRight)
        } else {
            instruction
        }
    }

    /**
     * Same angle test as announceOffRoute, but the side band ends at 112.5 instead of 135 and
     * beyond it the text is a turnaround. Without both points, or with an unusable last fix, the
     * neutral instruction is returned.
     */
    private fun buildProceedInstruction(bearing: Double?): String {
        val instruction =
            context.getString(R.string.guidance_announcement_proceed_instruction)
        val lastLocation = lastLocation
        val announcePoint = announcePoint
        if (lastLocation == null || announcePoint == null) return instruction
        if (!isLocationUsable(lastLocation)) return instruction

        val heading = bearing ?: lastLocation.bearing.toDouble()
        val destinationAngle = GeoLines.bearing(lastLocation.toPoint(), announcePoint)
        val angleDifference = GeoLines.angleDifference(heading, destinationAngle)
        return if (abs(angleDifference) < 22) {
            context.getString(R.string.guidance_announcement_proceed_instruction_straight)
        } else if (abs(angleDifference) < 68) {
            if (angleDifference > 0) {
                context.getString(R.string.guidance_announcement_proceed_instruction_slightRight)
            } else {
                context.getString(R.string.guidance_announcement_proceed_instruction_slightLeft)
            }
        } else if (abs(angleDifference) < 112.5) {
            if (angleDifference > 0) {
                context.getString(R.string.guidance_announcement_proceed_instruction_right)
            } else {
                context.getString(R.string.guidance_announcement_proceed_instruction_left)
            }
        } else {
            context.getString(R.string.guidance_announcement_proceed_instruction_turnaround)
        }
    }

    /**
     * A cue state machine driven by the marker ids. In order, it tries an alert when near the next
     * secondary maneuver, an arrival at the final one, a start announcement after a reset, a
     * distance warning and a post-warning continue cue. Most branches set markers so that the same
     * cue is not chosen again for the same maneuver.
     */
    private fun updateVoiceAnnouncements(bearing: Double?) {

        if (isOffRoute) {
            return
        }

        // Headings more than 60 degrees from the matched bearing suppress every cue until the
        // walker is aligned again.
        if (bearing != null && !isBearingWithin(bearing, 60.0)) {
            return
        }

        // The predicate ignores its element, so this yields the first tertiary maneuver only at
        // the very start (index 0, nothing completed yet) and null otherwise.
        val before = tertiaryManeuvers.firstOrNull { lastMatchedIndex == 0 && lastCompletedManeuver == null }

        val maneuver = secondaryManeuver ?: return
        val component = tertiaryManeuver ?: return
        // length is in scaled timestamp units and distanceToManeuver is in metres; later
        // thresholds mix both.
        val length = distanceRemainingTo(maneuver)
        val distanceToManeuver = distanceToManeuver(maneuver)
        val announcedAlert = lastAlertedManeuver == maneuver.id
        val spokeStart = lastStartedManeuver == maneuver.id
        val approachingArrival = maneuver.id == tertiaryManeuvers.lastOrNull()?.id

        // An alert needs a maneuver that has not started yet, is not the final one and is within
        // the near margin. A maneuver with weight above 2 is re-alerted even when already alerted.
        if (!spokeStart && !approachingArrival && isNearManeuver(1.0)) {
            if (!announcedAlert || maneuver.weight > 2) {
                var string = buildInstruction(maneuver)
                val style =
                    getNotificationStyle(maneuver)
                val maneuvers =
                    getManeuversWithin(maneuver, secondaryManeuvers)

                // At the start, the first tertiary instruction is spoken before the alert,
                // followed by any maneuvers chained within the 18-unit window.
                if (before != null) {
                    string = joinThen(
                        listOf(
                            formatInstructionText(
                                before.instruction,
                                languageTag
                            ), string
                        ) + maneuvers.map { formatInstructionText(it.instruction, languageTag) })
                } else if (maneuvers.isNotEmpty()) {
                    string =
                        joinThen(
                            listOf(string) + maneuvers.map {
                                formatInstructionText(
                                    it.instruction,
                                    languageTag
                                )
                            })
                }

                // Stores the last chained id, or null when nothing was chained, so announcedAlert
                // later only holds for a maneuver that a previous alert reached as part of a
                // chain.
                lastAlertedManeuver = maneuvers.lastOrNull()?.id
                callback?.onAnnouncement(GuidanceEvent.ManeuverAlert, string, style)
                Timber.d(
                    "[voice] alert ${maneuver.id.take(5)}: $string (${
                        lastCompletedManeuver?.take(
                            5
                        )
                    },${lastSpokenManeuver?.take(5)},${lastStartedManeuver?.take(5)})"
                )
                // Marking all three ids makes spokeStart true on the next fix, so the alert is not
                // repeated while this maneuver stays current.
                lastCompletedManeuver = component.id
                lastSpokenManeuver = maneuver.id
                lastStartedManeuver = maneuver.id
                return
            }
        } else if (!spokeStart && approachingArrival && (length < 1.0 || distanceToManeuver < 10.0)) {
            // Final instruction

            val announcement =
                context.getString(R.string.guidance_announcement_arrived)
            // The arrival fires for the final maneuver within 1 time unit or 10 m; the markers set
            // below stop it from repeating.
            val triggerStyle =
                getNotificationStyle(component)
            callback?.onAnnouncement(GuidanceEvent.Arrival, announcement, triggerStyle)
            Timber.d(
                "[voice] arrive ${component.id.take(5)}: $announcement (${
                    lastCompletedManeuver?.take(
                        5
                    )
                },${lastSpokenManeuver?.take(5)},${lastStartedManeuver?.take(5)})"
            )
            lastCompletedManeuver = component.id
            lastSpokenManeuver = maneuver.id
            lastStartedManeuver = maneuver.id
        }

        // Once an earlier alert chained this maneuver, no warning or continue cue follows for it.
        if (announcedAlert) {
            return
        }

        // Runs after the start or after resetAndAnnounce, when nothing is completed yet, and
        // announces the street to continue on.
        if (lastCompletedManeuver == null) {
            // Within 120 time units of the component, the warning is marked as already spoken so
            // that it is skipped.
            if (distanceRemainingTo(component) < 120.0) {
                lastSpokenManeuver = component.id
            }

            // The previous leg maneuver is preferred for the street name, with the previous
            // maneuver of any weight as the fallback.
            val previousManeuver = previousLegManeuver ?: previousManeuver!!
            var announcement = buildContinueAnnouncement(
                previousManeuver,
                component
            )
            // At the very start, the first tertiary instruction replaces the continue text.
            if (before != null) {
                announcement = buildInstruction(before)
            }
            val triggerStyle = CueType.Success
            callback?.onAnnouncement(
                GuidanceEvent.ManeuverCompletion,
                announcement,
                triggerStyle
            )
            Timber.d(
                "[voice] start ${maneuver.id.take(5)}: $announcement (${
                    lastCompletedManeuver?.take(
                        5
                    )
                },${lastSpokenManeuver?.take(5)},${lastStartedManeuver?.take(5)})"
            )

            lastCompletedManeuver = component.id
            // The elvis keeps any id that is already set, so only empty markers are filled.
            lastStartedManeuver = lastStartedManeuver ?: previousManeuver.id
            lastSpokenManeuver = lastSpokenManeuver ?: lastStartedManeuver
        }

        val spokeWarning = lastSpokenManeuver == maneuver.id
        val spokeCompletion = lastCompletedManeuver == component.id

        // A warning is due when it has not been spoken yet, less than 60 time units remain and the
        // walker is still outside twice the near margin.
        if (!spokeWarning && length < 60.0 && !isNearManeuver(2.0)) {
            // Warning instruction
            val warningDistance = this.distanceToManeuver(maneuver)
            val formatter =
                DistanceFormatter3(context)
            val distance = formatter.formatDistanceShort(warningDistance)

            val string = formatInstructionText(maneuver.instruction, languageTag)
            // Beyond 250 m the warning always states the distance; closer in, the wording depends
            // on the count of matching intersections in between.
            val description: String = if (warningDistance > 250) {
                context.getString(R.string.guidance_announcement_warning, distance, string)
            } else {
                val leftCount = countTurnsOntoStreet(maneuver)
                // Several matching intersections: metric units still state the distance, while
                // other units use the ahead wording without a number.
                if (leftCount != null && leftCount > 1) {
                    if (formatter.unitSystem == DistanceUnit.METRIC) {
                        context.getString(
                            R.string.guidance_announcement_warning,
                            distance,
                            string
                        )
                    } else {
                        context.getString(
                            R.string.guidance_announcement_warning_ahead,
                            string
                        )
                    }
                } else {
                    val left = context.getString(R.string.guidance_announcement_turnLeft)
                    val right = context.getString(R.string.guidance_announcement_turnRight)

                    val nextLeft = context.getString(R.string.guidance_announcement_nextLeft)
                    val nextRight = context.getString(R.string.guidance_announcement_nextRight)

                    val firstLeft = context.getString(R.string.guidance_announcement_secondLeft)
                    val firstRight = context.getString(R.string.guidance_announcement_secondRight)

                    // None in between makes it the next turn, and one in between makes it the
                    // second turn. A null count, meaning straight or unmatched, keeps the plain
                    // instruction.
                    if (leftCount == 0) {
                        string.replace(left, nextLeft).replace(right, nextRight)
                    } else if (leftCount == 1) {
                        string.replace(left, firstLeft).replace(right, firstRight)
                    } else {
                        string
                    }
                }
            }

            val instruction = buildInstruction(maneuver)
            // The warning is only spoken for weight above 2 and when its text differs from the
            // plain instruction. The markers below are set either way, so the branch is not
            // reconsidered.
            if (maneuver.weight > 2 && instruction != description) {
                val style = null
                callback?.onAnnouncement(GuidanceEvent.ManeuverWarning, description, style)
                Timber.d(
                    "[voice] warning ${maneuver.id.take(5)}: $description (${
                        lastCompletedManeuver?.take(
                            5
                        )
                    },${lastSpokenManeuver?.take(5)},${lastStartedManeuver?.take(5)})"
                )
            }

            lastCompletedManeuver = component.id
            lastSpokenManeuver = maneuver.id
            return
        } else if (!spokeCompletion && !isNearManeuver(2.0)) {
            // Post-warning instruction
            if (distanceRemainingTo(component) < 120.0) {
                lastSpokenManeuver = component.id
            }

            // Post-warning continue cue for a component not yet completed, again only outside
            // twice the near margin; the 120-unit rule above applies the same way.
            val previousManeuver = previousLegManeuver ?: previousManeuver!!
            val string = buildContinueAnnouncement(
                previousManeuver,
                component
            )
            val style = CueType.Success

            callback?.onAnnouncement(GuidanceEvent.ManeuverWarning, string, style)

            Timber.d(
                "[voice] start ${component.id.take(5)}: $string (${
                    lastCompletedManeuver?.take(
                        5
                    )
                },${lastSpokenManeuver?.take(5)},${lastStartedManeuver?.take(5)})"
            )

            lastCompletedManeuver = component.id
            lastStartedManeuver = lastStartedManeuver ?: previousManeuver.id
            // Unlike the start branch, an empty spoken marker is filled with the previous maneuver
            // id rather than the started one.
            lastSpokenManeuver = lastSpokenManeuver ?: previousManeuver.id
        }
    }

    /**
     * Builds either "continue on the street for a distance until X" or, without a street name, a
     * proceed form using the live direction from buildProceedInstruction. The distance is the
     * metre distance to the component.
     */
    private fun buildContinueAnnouncement(
        previousManeuver: Maneuver,
        component: Maneuver,
    ): String {
        val length = distanceRemainingTo(component)
        val distance =
            distanceToManeuver(component)
        val distanceAnnouncement =
            DistanceFormatter3(context).formatDistanceShort(distance)
        val streetName = previousManeuver.sign?.name ?: previousManeuver.name
        // A missing street name still yields an empty string here, but the branch below is chosen
        // on streetName being null.
        val street = streetName ?: ""

        // A target is only named when more than 12 time units remain; closer in, the until part is
        // dropped.
        val followingManeuver = if (length > 12) {

            val destination = if (component.id == tertiaryManeuvers.lastOrNull()?.id) {
                // For the final maneuver, the target is the last named intersection of the last
                // secondary maneuver between the previous maneuver and the component, or the
                // destination string when none is named.
                val nextStreet =
                    secondaryManeuvers.upcomingManeuvers(previousManeuver.shape.beginShapeIndex)
                        .previousManeuvers(component.shape.beginShapeIndex - 1)
                        .lastOrNull()

                nextStreet?.intersections?.mapNotNull { it.name }?.lastOrNull()
                    ?: context.getString(R.string.guidance_announcement_untilComponent_destination)
            } else null

            // Fallback order: the destination, then the sign as exit number and name or toward
            // joined by ": ", then a cross street for straight or u-turn moves, then a left or
            // right intersection for u-turns, then the component's own name.
            destination
                ?: component.sign?.let {
                    listOfNotNull(
                        it.number?.let { number ->
                            context.getString(
                                R.string.guidance_announcement_untilComponent_exit,
                                number
                            )
                        },
                        it.name ?: it.toward
                    ).joinToString(": ")
                }
                ?: component.intersections.firstOrNull { it.crossStreet }?.name
                    ?.takeIf { component.maneuverModifier == "straight" || component.maneuverModifier.contains("uturn") }
                ?: component.intersections.firstOrNull { it.modifier == "left" || it.modifier == "right" }?.name
                    ?.takeIf { component.maneuverModifier.contains("uturn") }
                ?: component.name
        } else {
            null
        }

        val streetAnnouncement = formatInstructionText(street, languageTag)
        val followingAnnouncement = followingManeuver?.let { formatInstructionText(it, languageTag) }

        // The street form is used whenever a name exists, even if formatting turns it into an
        // empty string.
        val string = if (streetName == null) {
            val direction = buildProceedInstruction(null)
            followingAnnouncement?.let {
                context.getString(
                    R.string.guidance_announcement_continue_proceed_until,
                    direction,
                    distanceAnnouncement,
                    followingAnnouncement
                )
            } ?: context.getString(
                R.string.guidance_announcement_continue_proceed,
                direction, distanceAnnouncement
            )
        } else {
            followingAnnouncement?.let {
                context.getString(
                    R.string.guidance_announcement_continue_until,
                    streetAnnouncement,
                    distanceAnnouncement,
                    followingAnnouncement
                )
            } ?: context.getString(
                R.string.guidance_announcement_continue,
                streetAnnouncement, distanceAnnouncement
            )
        }
        // Strips the literal English fragment " for 0 miles"; text in other languages or units
        // passes through unchanged.
        return string.replace(" for 0 miles", "")
    }

    /**
     * Repeats the most relevant cue on demand. Off route and wrong-heading cases reuse the
     * off-route announcements. Near the next leg maneuver, the alert is rebuilt, and otherwise the
     * state is reset and announced afresh.
     */
    fun repeatCurrentCue(bearing: Double?) {
        if (isOffRoute) {
            announceOffRoute(bearing)
            return
        } else if (bearing != null && !isBearingWithin(bearing, 60.0)) {
            announceOffRouteProceed(bearing)
            return
        }

        val maneuver = legManeuver ?: return
        val component = tertiaryManeuver
        val length = distanceRemainingTo(maneuver)
        val distanceToManeuver = distanceToManeuver(maneuver)
        val maneuverMargin =
            (maneuver.shape.distanceThreshold ?: 30.0) + accuracyMargin

        // Not near by either the 12-unit or the metre margin, so the markers are cleared and a
        // fresh announcement follows.
        if (!(length < 12) && !(distanceToManeuver < maneuverMargin)) {
            resetAndAnnounce(bearing)
            return
        }

        var string: String =
            buildInstruction(maneuver)
        val style =
            getNotificationStyle(maneuver)
        val maneuvers = getManeuversWithin(maneuver, secondaryManeuvers)

        // Chained maneuvers take priority. Only when none fall in the window is a continue cue
        // toward a different tertiary maneuver appended.
        if (maneuvers.isNotEmpty()) {
            string = joinThen(listOf(string) + maneuvers.map {
                formatInstructionText(
                    it.instruction,
                    languageTag
                )
            })
        } else if (component != null && component.id != maneuver.id) {
            val previousManeuver = previousLegManeuver ?: previousManeuver!!
            string = joinThen(
                listOf(
                    string,
                    buildContinueAnnouncement(previousManeuver, component)
                )
            )
        }

        callback?.onAnnouncement(GuidanceEvent.ManeuverAlert, string, style)
        Timber.d(
            "[voice] current cue ${maneuver.id.take(5)}: $string (${
                lastCompletedManeuver?.take(
                    5
                )
            },${lastSpokenManeuver?.take(5)},${lastStartedManeuver?.take(5)})"
        )
    }

    /**
     * Metres along the route from the current position to the maneuver's first shape point. Before
     * any match it measures from the route start instead.
     */
    fun distanceToManeuver(maneuver: Maneuver): Double {
        val closestPoint = closestPoint
        if (closestPoint == null) {
            // A maneuver at shape index 0 is always 0 m away when nothing is matched.
            if (maneuver.shape.beginShapeIndex == 0) {
                return 0.0
            }
            // slice is inclusive, so the maneuver's own point ends the path.
            val path = points.slice(0..maneuver.shape.beginShapeIndex)
            var totalDistance = 0.0
            if (path.size >= 2) {
                val coordinates = LineString.fromLngLats(path).coordinates()
                var previous = coordinates[0]
                for (j in 1 until coordinates.size) {
                    val next = coordinates[j]
                    totalDistance += TurfMeasurement.distance(previous, next, "meters")
                    previous = next
                }
            }
            return totalDistance
        }

        val index = closestPoint.index
        val point = closestPoint.point
        // A maneuver whose start is already behind the matched index counts as reached.
        if (index > maneuver.shape.beginShapeIndex) {
            return 0.0
        }

        // A begin index past the end of points returns 0 instead of slicing out of range.
        if (maneuver.shape.beginShapeIndex >= points.size) {
            return 0.0
        }

        val range = index..maneuver.shape.beginShapeIndex
        val path = points.slice(range)

        val cumulativeDistance = if (path.size < 2) {
            0.0
        } else {
            val coordinates = LineString.fromLngLats(path).coordinates()
            var previous = coordinates[0]
            var totalDistance = 0.0
            for (j in 1 until coordinates.size) {
                val next = coordinates[j]
                totalDistance += TurfMeasurement.distance(previous, next, "meters")
                previous = next
            }
            totalDistance
        }

        // Subtract the part of the first segment that is already behind
        val distanceFrom = cumulativeDistance - TurfMeasurement.distance(
            points[index],
            point,
            "meters"
        )
        // The subtraction can go negative when the snapped point lies beyond the segment start's
        // neighbour; it is clamped to 0.
        if (distanceFrom < 0) return 0.0

        return distanceFrom
    }

    /**
     * With a match but no maneuvers, the remaining share of the scaled trip duration is returned.
     * Otherwise the result is distanceRemainingTo the last maneuver, or 0.0 when there are none.
     */
    fun distanceRemaining(): Double {
        val closestPoint = closestPoint
        if (closestPoint != null && maneuvers.isEmpty()) {
            // At 500 along a 2000 m route with a scaled duration of 1000, this gives 1000 - 250 =
            // 750.
            val duration = trip.duration * speedRatio
            return duration - closestPoint.distanceAlong / routeLength * duration
        }
        val maneuver = maneuvers.lastOrNull()
        if (maneuver != null) {
            return distanceRemainingTo(maneuver)
        }
        return 0.0
    }

    /**
     * Reset states and re-announce
     */
    fun resetAndAnnounce(bearing: Double?) {
        // Clearing all four markers makes updateVoiceAnnouncements take its start branch again,
        // since lastCompletedManeuver is null.
        lastAlertedManeuver = null
        lastStartedManeuver = null
        lastSpokenManeuver = null
        lastCompletedManeuver = null
        if (isOffRoute) {
            announceOffRoute(bearing)
        } else if (bearing != null && !isBearingWithin(bearing, 60.0)) {
            announceOffRouteProceed(bearing)
        } else {
            updateVoiceAnnouncements(bearing)
        }
    }

    /**
     * Remaining progress to [maneuver], measured on the maneuver timestamps scaled by the speed ratio
     */
    fun distanceRemainingTo(maneuver: Maneuver): Double {
        // Works in scaled timestamp units. The result is the target's timestamp minus the previous
        // maneuver's timestamp, minus the share of the current segment already walked, converted
        // to time by the segment's length.
        val closestPoint = closestPoint
        val previousManeuver = previousManeuver
        val lastMatchedIndex = lastMatchedIndex
        // Shadows the nextManeuver property and uses the full maneuver list, so the segment runs
        // from the previous maneuver of any weight to the next one.
        val nextManeuver = if (lastMatchedIndex != null) {
            maneuvers.upcomingManeuvers(lastMatchedIndex).firstOrNull()
        } else {
            null
        }
        if (closestPoint != null && nextManeuver != null) {
            val index = closestPoint.index
            val point = closestPoint.point
            val previousIndex = previousManeuver?.shape?.beginShapeIndex ?: 0
            val previousTimestamp = (previousManeuver?.timestamp ?: 0.0) * speedRatio
            val nextIndex = nextManeuver.shape.beginShapeIndex
            val nextTimestamp = nextManeuver.timestamp * speedRatio
            val segmentLength = GeoLines.lineLength(points.slice(previousIndex..nextIndex))
            val segmentTime = nextTimestamp - previousTimestamp
            val remainingAfterNext = maneuver.timestamp * speedRatio - nextTimestamp
            // The share is geometric length from the previous maneuver to the matched index plus
            // the offset to the snapped point. A position before the previous maneuver counts as
            // nothing walked.
            val elapsed = if (index >= previousIndex) {
                val covered = GeoLines.lineLength(points.slice(previousIndex..index))
                (GeoLines.distanceMeters(points[index], point) + covered) / segmentLength * segmentTime
            } else {
                0.0
            }
            // With a previous timestamp of 100, a next of 160, a target of 220, ratio 1 and 40% of
            // the segment walked, the result is 60 + 60 - 24 = 96.
            return segmentTime + remainingAfterNext - elapsed
        }
        // Without a match or a following maneuver, the answer is the target's scaled timestamp
        // from the trip start.
        return maneuver.timestamp * speedRatio
    }

    /**
     * Entry point for each fix; the rest of the class reads the state it updates. The caller's
     * bearing is only used for the announcement gate at the end, while matching uses the heading
     * derived between fixes.
     */
    fun onLocationUpdate(location: Location, bearing: Double?) {
        // A copy, so derived speed and bearing never touch the caller's Location.
        val bearingValue = Location(location)

        val lastLocation = lastLocation
        if (lastLocation != null) {
            val distance = location.distanceTo(lastLocation).toDouble()
            // Movement under half the accuracy, clamped to 5..7.5 m, drops the fix entirely, and
            // lastLocation stays put. With accuracy 20 the limit is 7.5, so a 6 m move is ignored.
            if (distance < (location.accuracy / 2).toDouble().clampedTo(5.0..7.5)) return

            val prev = lastLocation.toPoint()
            val point = location.toPoint()

            val lon1 = TurfConversion.degreesToRadians(prev.longitude())
            val lon2 = TurfConversion.degreesToRadians(point.longitude())
            val lat1 = TurfConversion.degreesToRadians(prev.latitude())
            val lat2 = TurfConversion.degreesToRadians(point.latitude())

            // Great-circle initial bearing from the previous fix to this one, in degrees from
            // north in (-180, 180]; a move due east gives 90.
            val a = sin(lon2 - lon1) * cos(lat2)
            val b = cos(lat1) * sin(lat2) - sin(lat1) * cos(lat2) * cos(
                lon2 - lon1
            )
            val heading = TurfConversion.radiansToDegrees(atan2(a, b))

            // Location.time is in milliseconds, so 10 m over 8000 ms gives a speed of 1.25.
            bearingValue.speed = (distance / ((location.time - lastLocation.time) / 1000.0)).toFloat()
            bearingValue.bearing = heading.toFloat()
        }

        var displayedPoint: IndexedPoint? = null

        if (isLocationUsable(bearingValue)) {
            val distanceTravelledSinceLast = lastLocation?.let { bearingValue.distanceTo(it).toDouble() } ?: 0.0
            val totalDistanceTravelled = distanceTravelled + distanceTravelledSinceLast

            // The search radius is twice the accuracy, capped at 30, plus 30 more, so an accuracy
            // of 8 searches within 46.
            val distanceThreshold = min(bearingValue.accuracy * 2.0, 30.0) + 30.0
            // The windows widen with distance walked: at 3000 travelled, candidates up to 300
            // behind and 1500 ahead are considered.
            val acceptableDistanceRegression =
                max(0.1 * totalDistanceTravelled, 200.0)
            val acceptableDistanceProgression =
                max(0.5 * totalDistanceTravelled, 400.0)
            val lastMatchedIndex = lastMatchedIndex ?: -1

            // Candidates lying exactly at a segment start are dropped, except on the first
            // segment.
            var pointStream = GeoLines.snapLocationToLine(
                bearingValue,
                distanceThreshold,
                360.0,
                points
            ).filter { it.index == 0 || it.segmentProgress > 0 }

            pointStream = pointStream.filter { it.distanceAlong > totalDistanceTravelled - acceptableDistanceRegression }

            // During the first 100 travelled, points within the last 100 of the route are
            // excluded, so a start near the finish does not match the end.
            if (totalDistanceTravelled < 100.0) {
                pointStream = pointStream.filter { it.distanceAlong < routeLength - 100.0 }
            }

            // Candidates at or after the last matched index are preferred, but backward ones are
            // kept when nothing lies ahead.
            val forwardPoints = pointStream.filter { it.index >= lastMatchedIndex }
            if (forwardPoints.isNotEmpty()) {
                pointStream = forwardPoints
            }

            val newPoint: IndexedPoint? = if (pointStream.isNotEmpty()) {
                var bestPoint = pointStream.first()
                var angleDifference = 0.0
                // Scanning stops past the progression window. A mid-segment candidate whose
                // segment bearing is within 90 degrees of the heading is taken at once, and a best
                // candidate sitting at a segment end is replaced by the next one seen.
                for (point in pointStream) {
                    if (point.distanceAlong > totalDistanceTravelled + acceptableDistanceProgression) {
                        break
                    }

                    // Reads points[index + 1], so candidates must come from a segment that has an
                    // end point.
                    val angleDifferenceTemp = GeoLines.angleDifference(
                        GeoLines.bearing(points[point.index], points[point.index + 1]),
                        bearingValue.bearing.toDouble()
                    )

                    val newPointGood =
                        abs(angleDifferenceTemp) < 90

                    if (bestPoint.segmentProgress == 1.0) {
                        bestPoint = point
                        angleDifference = angleDifferenceTemp
                    }

                    if (point.segmentProgress < 1 && newPointGood) {
                        angleDifference = angleDifferenceTemp
                        bestPoint = point
                        break
                    }
                }

                Timber.d(
                    "newPoint ${bestPoint.index} ${Math.rint(bestPoint.distanceAlong)} ${
                        Math.rint(totalDistanceTravelled)
                    } ${Math.rint(bestPoint.segmentProgress * 100)} ${Math.rint(angleDifference)}"
                )
                bestPoint
            } else {
                Timber.d("Off route $matchedIndices")
                null
            }

            // A usable fix without a candidate clears both fields here, which is what turns
            // isOffRoute on.
            closestPoint = newPoint
            matchedLocation = newPoint?.let {
                val newLocation = Location(bearingValue)

                // The snapped location takes the segment's bearing, computed with the same azimuth
                // formula as above, rather than the fix's own heading.
                val a = points[it.index]
                val b = points[it.index + 1]

                val lon1 = TurfConversion.degreesToRadians(a.longitude())
                val lon2 = TurfConversion.degreesToRadians(b.longitude())
                val lat1 = TurfConversion.degreesToRadians(a.latitude())
                val lat2 = TurfConversion.degreesToRadians(b.latitude())
                val a2 = sin(lon2 - lon1) * cos(lat2)
                val b2 = cos(lat1) * sin(lat2) - sin(lat1) * cos(lat2) * cos(
                    lon2 - lon1
                )
                val bearingTemp = TurfConversion.radiansToDegrees(atan2(a2, b2))
                val speed = bearingValue.speed

                newLocation.latitude = it.point.latitude()
                newLocation.longitude = it.point.longitude()
                newLocation.bearing = bearingTemp.toFloat()
                newLocation.speed = speed
                newLocation
            }
            if (newPoint != null) {
                matchedIndices.add(newPoint.index)

                // Travelled distance uses the raw fixes and only counts when the previous fix was
                // usable too.
                if (lastLocation != null && isLocationUsable(lastLocation)) {
                    distanceTravelled += location.distanceTo(lastLocation).toDouble()
                }
                matchedDistances.add(distanceTravelled)
            }
        }

        // Off route, or on an unusable first fix, the position is still tracked so that off-route
        // directions and distances work.
        if (matchedLocation == null) {
            // Off route test
            // Find closest known route point to [location]
            val fromLocation = GeoLines.snapToLine(bearingValue.toPoint(), points, Double.MAX_VALUE)
            if (fromLocation != null) {
                // use proximity test for finding a match in points
                val point = fromLocation.point
                val pointLocation = Location("com.pelnerix.footpath.point")
                pointLocation.latitude = point.latitude()
                pointLocation.longitude = point.longitude()
                pointLocation.altitude = point.altitude()
                val newPoints = GeoLines.snapLocationToLine(pointLocation, 50.0, 360.0, points)
                    .filter { it.index == 0 || (it.index >= (lastMatchedIndex ?: -1) && it.segmentProgress > 0) }
                var bestPoint = newPoints.firstOrNull() ?: fromLocation
                // The walk keeps taking later candidates until the best one is mid-segment and the
                // next one is farther away; with no candidates, the nearest point stands.
                for (candidate in newPoints) {
                    if (bestPoint.segmentProgress < 1 && candidate.distanceFrom > bestPoint.distanceFrom) {
                        break
                    }
                    bestPoint = candidate
                }
                closestPoint = bestPoint

                Timber.d("off route ${fromLocation.index} ${fromLocation.distanceAlong} ${fromLocation.distanceFrom}")
                Timber.d("finding closest point ${lastMatchedIndex ?: -1} ${newPoints.map { it.index }}")
            }
        }

        // Both lists drop their oldest entry together, keeping ten matched indices.
        if (matchedIndices.size > 10) {
            matchedIndices.removeAt(0)
            matchedDistances.removeAt(0)
        }
        val closestPoint = closestPoint
        if (closestPoint != null) {
            // The announce point sits 30 scaled time units ahead. At 500 of 2000 with a duration
            // of 1000, that is (250 + 30) / 1000 = 0.28 of the route, so 560 along, capped at the
            // route's end.
            val duration = trip.duration * speedRatio
            val point =
                (closestPoint.distanceAlong / routeLength * duration + 30.0) / duration
            displayedPoint = GeoLines.pointAlongLine(points, min(1.0, point) * routeLength)
        }

        if (displayedPoint != null) {
            announcePoint = displayedPoint.point
            maneuverIndex = displayedPoint.index
        }

        // Stored only after the throttle check passed, so the next throttle and speed derivation
        // compare against the last accepted fix.
        this.lastLocation = bearingValue
        updateVoiceAnnouncements(bearing)
    }
}
