/*
 * Defines the activity types, each with a fixed string value, a settings profile and a label
 * resource, and stores the user's choices in default shared preferences. The string values are the
 * one shared key format: Moshi's @Json names, the fph_activity_type preference, the JSON maps
 * under fph_last_activities and fph_activity_speeds, and lookup through from all use them.
 * saveSelected writes the selected type and, keyed by its profile's routing TravelMode, remembers
 * it as the last activity for that mode; getDefaultFor later reads that map back through
 * loadLastActivities. Per-type speed overrides live in a separate JSON object that setSpeed and
 * getSpeed reload and rewrite whole through loadSpeeds.
 */
package com.pelnerix.footpath.models

import android.content.Context
import androidx.preference.PreferenceManager
import com.pelnerix.footpath.R
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import org.json.JSONException
import org.json.JSONObject

@JsonClass(generateAdapter = false)
enum class ActivityType(val value: String) {
    @Json(name = "unknown")
    Unknown("unknown"),
    @Json(name = "walking")
    Walking("walking"),
    @Json(name = "running")
    Running("running"),
    @Json(name = "hiking")
    Hiking("hiking"),
    @Json(name = "mountaineering")
    Mountaineering("mountaineering"),
    @Json(name = "hunting")
    Hunting("hunting"),
    @Json(name = "climbing")
    Climbing("climbing"),
    @Json(name = "cycling")
    Cycling("cycling"),
    /**
     * The stored value is gravel-biking although the entry is named GravelCycling; the entry name
     * can change freely, but changing the string means strings already stored no longer match in
     * from.
     */
    @Json(name = "gravel-biking")
    GravelCycling("gravel-biking"),
    @Json(name = "mountain-biking")
    MountainBiking("mountain-biking"),
    @Json(name = "driving")
    Driving("driving"),
    @Json(name = "motorcycling")
    Motorcycling("motorcycling"),
    @Json(name = "swimming")
    Swimming("swimming"),
    @Json(name = "kayaking")
    Kayaking("kayaking"),
    @Json(name = "rafting")
    Rafting("rafting"),
    @Json(name = "paddle-boarding")
    PaddleBoarding("paddle-boarding"),
    @Json(name = "canoeing")
    Canoeing("canoeing"),
    @Json(name = "rowing")
    Rowing("rowing"),
    @Json(name = "boating")
    Boating("boating"),
    @Json(name = "sailing")
    Sailing("sailing"),
    @Json(name = "surfing")
    Surfing("surfing"),
    @Json(name = "flying")
    Flying("flying"),
    @Json(name = "rail")
    Rail("rail"),
    @Json(name = "horseback-riding")
    HorsebackRiding("horseback-riding"),
    @Json(name = "ice-skating")
    IceSkating("ice-skating"),
    @Json(name = "roller-skating")
    RollerSkating("roller-skating"),
    @Json(name = "skateboarding")
    Skateboarding("skateboarding"),
    @Json(name = "ski-touring")
    SkiTouring("ski-touring"),
    @Json(name = "cross-country-skiing")
    CrossCountrySkiing("cross-country-skiing"),
    /**
     * DownhillSkiing is stored as skiing, so from("skiing") returns DownhillSkiing.
     */
    @Json(name = "skiing")
    DownhillSkiing("skiing"),
    @Json(name = "snowboarding")
    Snowboarding("snowboarding"),
    @Json(name = "snowshoeing")
    Snowshoeing("snowshoeing"),
    @Json(name = "snowmobiling")
    Snowmobiling("snowmobiling"),
    /**
     * WheelchairWalkPace uses the value wheelchair and WheelchairRunPace uses wheelchair-run, so
     * look these up by value, not by entry name.
     */
    @Json(name = "wheelchair")
    WheelchairWalkPace("wheelchair"),
    @Json(name = "wheelchair-run")
    WheelchairRunPace("wheelchair-run"),

    @Json(name = "other")
    Other("other");

    companion object {
        /**
         * Scans entries in order, comparing value exactly and case-sensitively; any string no
         * entry uses gives null, e.g. from("Running") is null while from("running") is Running.
         */
        fun from(str: String): ActivityType? {
            return entries.find { it.value == str }
        }

        /**
         * Reads fph_activity_type; a missing key or a string from cannot resolve both fall back to
         * Running, so the result is never null.
         */
        fun getSelected(context: Context): ActivityType {
            val sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(context)
            val value = sharedPreferences.getString("fph_activity_type", null)
            return value?.let { from(it) } ?: Running
        }

        /**
         * Picks the activity to preselect for a routing mode: the one last saved for that mode
         * through saveSelected, else a fixed default. Example: after saveSelected(Kayaking), whose
         * profile routes as TravelMode.Cycling, getDefaultFor(TravelMode.Cycling) returns Kayaking
         * rather than Cycling.
         */
        fun getDefaultFor(routingMode: TravelMode, context: Context): ActivityType {
            val lastActivities = loadLastActivities(context)
            val last = lastActivities[routingMode]

            // saveSelected never stores Unknown, but loadLastActivities would accept unknown as a
            // value because from resolves it, so it is filtered out here and the fixed default
            // applies.
            if (last != null && last != ActivityType.Unknown) {
                return last
            }

            // Fixed defaults when nothing usable is remembered; any TravelMode other than these
            // three maps to Other.
            return when (routingMode) {
                TravelMode.Pedestrian -> Running
                TravelMode.Cycling -> Cycling
                TravelMode.Driving -> Driving
                else -> Other
            }
        }

        /**
         * Parses the fph_last_activities JSON object, whose keys are TravelMode values and whose
         * values are ActivityType values, into a new map on every call; saveSelected copies the
         * result with toMutableMap before changing it.
         */
        fun loadLastActivities(context: Context): Map<TravelMode, ActivityType> {
            val sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(context)
            // The "{}" default covers a missing key and the elvis covers a stored null, so an
            // unset preference yields an empty map.
            val value = sharedPreferences.getString("fph_last_activities", "{}") ?: "{}"
            val travelModes = mutableMapOf<TravelMode, ActivityType>()

            // A stored string that is not a valid JSON object makes this constructor throw
            // JSONException, which propagates to callers such as getDefaultFor and saveSelected.
            val json = JSONObject(value)
            json.keys().forEach { travelModeStr ->
                val activityType = json.getString(travelModeStr)
                val tm = TravelMode.entries.find { it.value == travelModeStr }
                val at = from(activityType)

                // Pairs whose key is no TravelMode value, or whose value from cannot resolve, are
                // dropped, and because saveSelected rebuilds the JSON from this map, they vanish
                // from storage the next time it saves.
                if (tm != null && at != null) {
                    travelModes[tm] = at
                }
            }

            return travelModes
        }

        /**
         * Stores the chosen activity and updates the per-mode last-activity map in one preferences
         * edit. The order of checks matters: reselecting the current type returns before anything
         * is written, so the last-activity map is left untouched too.
         */
        fun saveSelected(activityType: ActivityType, context: Context) {
            // getSelected falls back to Running, so with nothing stored saveSelected(Running) is a
            // no-op and does not record Running as the last pedestrian activity.
            if (activityType == getSelected(context)) {
                return
            }

            // Unknown is never persisted as the selection or as a last activity, so getSelected
            // keeps returning the previous choice.
            if (activityType == Unknown) {
                return
            }

            // Save last activities
            val lastActivities = loadLastActivities(context).toMutableMap()
            // Only types with a routing mode are remembered per mode; Swimming, Sailing, Surfing,
            // Flying and IceSkating have routing null, so for them the map is rewritten unchanged
            // and only fph_activity_type changes.
            val routing = activityType.profile.routing
            if (routing != null) {
                // Replaces any earlier activity for that mode, so the map holds at most one
                // activity per TravelMode.
                lastActivities.set(routing, activityType)
            }

            // Built afresh from the map rather than patched, which also drops any pairs
            // loadLastActivities filtered out.
            val json = JSONObject()
            lastActivities.forEach { (tm, at) ->
                json.put(tm.value, at.value)
            }

            // Save settings
            val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

            // Both keys go through one editor and are applied together; apply() updates the
            // in-memory preferences at once and writes to disk in the background, so a getSelected
            // call right after already sees the new value.
            sharedPreferences
                .edit()
                .putString("fph_activity_type", activityType.value)
                .putString("fph_last_activities", json.toString())
                .apply()
        }
    }

    /**
     * Computed getter: each access evaluates the when and builds a new ActivityTypeSettings.
     * Speeds are in metres per second, as the km/h conversions of the pace constants below show;
     * the when is exhaustive over the enum, so a new entry will not compile until it has a
     * profile.
     */
    val profile: ActivityTypeSettings get() {
        val walkingIcon = R.drawable.ic_activity_walking
        val runningIcon = R.drawable.ic_activity_running
        val hikingIcon = R.drawable.ic_activity_hiking
        val mountaineeringIcon = R.drawable.ic_activity_mountaineering
        // Several types reuse another type's drawable: Hunting uses the hiking icon, GravelCycling
        // the cycling icon, Rafting the canoeing icon, PaddleBoarding and Rowing the kayaking
        // icon, and Unknown and Other share ic_more.
        val huntingIcon = R.drawable.ic_activity_hiking
        val climbingIcon = R.drawable.ic_activity_climbing
        val cyclingIcon = R.drawable.ic_activity_cycling
        val gravelCyclingIcon = R.drawable.ic_activity_cycling
        val mountainBikingIcon = R.drawable.ic_activity_mountain_biking
        val drivingIcon = R.drawable.ic_activity_driving
        val motorcyclingIcon = R.drawable.ic_activity_motorcycling
        val swimmingIcon = R.drawable.ic_activity_swimming
        val kayakingIcon = R.drawable.ic_activity_kayaking
        val raftingIcon = R.drawable.ic_activity_canoeing
        val paddleBoardingIcon = R.drawable.ic_activity_kayaking
        val canoeingIcon = R.drawable.ic_activity_canoeing
        val rowingIcon = R.drawable.ic_activity_kayaking
        val boatingIcon = R.drawable.ic_activity_boating
        val sailingIcon = R.drawable.ic_activity_sailing
        val surfingIcon = R.drawable.ic_activity_surfing
        val flyingIcon = R.drawable.ic_activity_airplane
        val railIcon = R.drawable.ic_activity_train
        val horsebackIcon = R.drawable.ic_activity_horseback
        val iceSkatingIcon = R.drawable.ic_activity_ice_skating
        val rollerSkatingIcon = R.drawable.ic_activity_rollerblading
        val skateboardingIcon = R.drawable.ic_activity_skateboarding
        val skiTouringIcon = R.drawable.ic_activity_ski_touring
        val crossCountrySkiingIcon = R.drawable.ic_activity_cross_country_skiing
        val skiingIcon = R.drawable.ic_activity_downhill_skiing
        val snowboardingIcon = R.drawable.ic_activity_snowboarding
        val snowshoeingIcon = R.drawable.ic_activity_snowshoeing
        val snowmobilingIcon = R.drawable.ic_activity_snowmobiling
        val wheelchairIcon = R.drawable.ic_activity_wheelchair_walking
        val wheelchairRunIcon = R.drawable.ic_activity_wheelchair_running
        val otherIcon = R.drawable.ic_more

        // In km/h: fastPace 5.5556 × 3.6 = 20, walkPace 1.3889 × 3.6 = 5, runPace 2.9778 × 3.6 ≈
        // 10.72. Several profiles repeat these values as literals rather than using the names, so
        // changing a constant does not change them. For example, Cycling's typicalSpeed equals
        // fastPace.
        val fastPace = 5.555555555555555
        val walkPace = 1.3888888888888888
        val runPace = 2.977777777777778

        return when (this) {
            // Unknown still routes as a pedestrian at walkPace, like Other, but shows no
            // pace.
            Unknown -> ActivityTypeSettings(
                unit = "trip",
                icon = otherIcon,
                pace = false,
                nautical = false,
                routing = TravelMode.Pedestrian,
                pedometer = false,
                elevationAffectsSpeed = true,
                descentSpeed = null,
                typicalSpeed = walkPace,
            )
            Walking -> ActivityTypeSettings(
                unit = "walk",
                icon = walkingIcon,
                pace = true,
                nautical = false,
                routing = TravelMode.Pedestrian,
                pedometer = false,
                elevationAffectsSpeed = true,
                typicalSpeed = walkPace,
                descentSpeed = null,
            )
            Running -> ActivityTypeSettings(
                unit = "run",
                icon = runningIcon,
                pace = true,
                nautical = false,
                routing = TravelMode.Pedestrian,
                pedometer = true,
                elevationAffectsSpeed = true,
                typicalSpeed = runPace,
                descentSpeed = null,
            )
            // 0.8944 m/s × 3.6 ≈ 3.22 km/h; the same literal appears in Mountaineering, Hunting,
            // Climbing, SkiTouring, DownhillSkiing, Snowboarding, Snowshoeing and
            // WheelchairWalkPace, so each must be edited separately.
            Hiking -> ActivityTypeSettings(
                unit = "hike",
                icon = hikingIcon,
                pace = true,
                nautical = false,
                routing = TravelMode.Pedestrian,
                pedometer = false,
                elevationAffectsSpeed = true,
                typicalSpeed = 0.8944444444444445,
                descentSpeed = null,
            )
            Mountaineering -> ActivityTypeSettings(
                unit = "climb",
                icon = mountaineeringIcon,
                pace = true,
                nautical = false,
                routing = TravelMode.Pedestrian,
                pedometer = false,
                elevationAffectsSpeed = true,
                typicalSpeed = 0.8944444444444445,
                descentSpeed = null,
            )
            Hunting -> ActivityTypeSettings(
                unit = "hike",
                icon = huntingIcon,
                pace = true,
                nautical = false,
                routing = TravelMode.Pedestrian,
                pedometer = false,
                elevationAffectsSpeed = true,
                typicalSpeed = 0.8944444444444445,
                descentSpeed = null,
            )
            Climbing -> ActivityTypeSettings(
                unit = "climb",
                icon = climbingIcon,
                pace = true,
                nautical = false,
                routing = TravelMode.Pedestrian,
                pedometer = false,
                elevationAffectsSpeed = true,
                typicalSpeed = 0.8944444444444445,
                descentSpeed = null,
            )
            // descentSpeed 8.3333 m/s × 3.6 = 30 km/h. Cycling, GravelCycling and MountainBiking
            // are the only Cycling-routed types with elevationAffectsSpeed true.
            Cycling -> ActivityTypeSettings(
                unit = "ride",
                icon = cyclingIcon,
                pace = false,
                nautical = false,
                routing = TravelMode.Cycling,
                pedometer = false,
                elevationAffectsSpeed = true,
                typicalSpeed = 5.555555555555555,
                descentSpeed = 8.333333333333334,
            )
            // 3.6111 m/s × 3.6 = 13 km/h typical and 6.6667 m/s × 3.6 = 24 km/h descent, the same
            // pair as MountainBiking.
            GravelCycling -> ActivityTypeSettings(
                unit = "ride",
                icon = gravelCyclingIcon,
                pace = false,
                nautical = false,
                routing = TravelMode.Cycling,
                pedometer = false,
                elevationAffectsSpeed = true,
                typicalSpeed = 3.611111111111111,
                descentSpeed = 6.666666666666667,
            )
            MountainBiking -> ActivityTypeSettings(
                unit = "ride",
                icon = mountainBikingIcon,
                pace = false,
                nautical = false,
                routing = TravelMode.Cycling,
                pedometer = false,
                elevationAffectsSpeed = true,
                typicalSpeed = 3.611111111111111,
                descentSpeed = 6.666666666666667,
            )
            // Driving and Motorcycling have no typical or descent speed, no pedometer, and
            // elevation does not affect their speed.
            Driving -> ActivityTypeSettings(
                unit = "drive",
                icon = drivingIcon,
                pace = false,
                nautical = false,
                routing = TravelMode.Driving,
                pedometer = false,
                elevationAffectsSpeed = false,
                descentSpeed = null,
                typicalSpeed = null,
            )
            Motorcycling -> ActivityTypeSettings(
                unit = "ride",
                icon = motorcyclingIcon,
                pace = false,
                nautical = false,
                routing = TravelMode.Driving,
                pedometer = false,
                elevationAffectsSpeed = false,
                descentSpeed = null,
                typicalSpeed = null,
            )
            // With routing null, saveSelected never records Swimming as a last activity; 0.8333
            // m/s × 3.6 = 3 km/h.
            Swimming -> ActivityTypeSettings(
                unit = "swim",
                icon = swimmingIcon,
                pace = false,
                nautical = false,
                routing = null,
                pedometer = false,
                elevationAffectsSpeed = false,
                descentSpeed = null,
                typicalSpeed = 0.8333333333333334,
            )
            // Kayaking through Boating all route as TravelMode.Cycling, so choosing one becomes
            // the remembered default for cycling in getDefaultFor; 1.5278 m/s × 3.6 = 5.5 km/h.
            Kayaking -> ActivityTypeSettings(
                unit = "trip",
                icon = kayakingIcon,
                pace = false,
                nautical = false,
                routing = TravelMode.Cycling,
                pedometer = false,
                elevationAffectsSpeed = false,
                descentSpeed = null,
                typicalSpeed = 1.5277777777777777,
            )
            // Rafting is the only water type with a descentSpeed: 1.6667 m/s × 3.6 = 6 km/h
            // against 5.5 km/h typical.
            Rafting -> ActivityTypeSettings(
                unit = "trip",
                icon = raftingIcon,
                pace = false,
                nautical = false,
                routing = TravelMode.Cycling,
                pedometer = false,
                elevationAffectsSpeed = false,
                descentSpeed = 1.6666666666666667,
                typicalSpeed = 1.5277777777777777,
            )
            // nautical is true only for PaddleBoarding, Boating, Sailing and Flying; 1.8056 m/s ×
            // 3.6 = 6.5 km/h.
            PaddleBoarding -> ActivityTypeSettings(
                unit = "trip",
                icon = paddleBoardingIcon,
                pace = false,
                nautical = true,
                routing = TravelMode.Cycling,
                pedometer = false,
                elevationAffectsSpeed = false,
                descentSpeed = null,
                typicalSpeed = 1.8055555555555556,
            )
            Canoeing -> ActivityTypeSettings(
                unit = "trip",
                icon = canoeingIcon,
                pace = false,
                nautical = false,
                routing = TravelMode.Cycling,
                pedometer = false,
                elevationAffectsSpeed = false,
                descentSpeed = null,
                typicalSpeed = 1.3888888888888888,
            )
            Rowing -> ActivityTypeSettings(
                unit = "trip",
                icon = rowingIcon,
                pace = false,
                nautical = false,
                routing = TravelMode.Cycling,
                pedometer = false,
                elevationAffectsSpeed = false,
                descentSpeed = null,
                typicalSpeed = 1.6666666666666667,
            )
            Boating -> ActivityTypeSettings(
                unit = "trip",
                icon = boatingIcon,
                pace = false,
                nautical = true,
                routing = TravelMode.Cycling,
                pedometer = false,
                elevationAffectsSpeed = false,
                descentSpeed = null,
                typicalSpeed = 2.2222222222222223,
            )
            // 3.8889 m/s × 3.6 = 14 km/h, with routing null like Swimming, Surfing, Flying and
            // IceSkating.
            Sailing -> ActivityTypeSettings(
                unit = "trip",
                icon = sailingIcon,
                pace = false,
                nautical = true,
                routing = null,
                pedometer = false,
                elevationAffectsSpeed = false,
                descentSpeed = null,
                typicalSpeed = 3.888888888888889,
            )
            // 0.4167 m/s × 3.6 = 1.5 km/h, the lowest typicalSpeed of all entries.
            Surfing -> ActivityTypeSettings(
                unit = "trip",
                icon = surfingIcon,
                pace = false,
                nautical = false,
                routing = null,
                pedometer = false,
                elevationAffectsSpeed = false,
                descentSpeed = null,
                typicalSpeed = 0.4166666666666667,
            )
            Flying -> ActivityTypeSettings(
                unit = "flight",
                icon = flyingIcon,
                pace = false,
                nautical = true,
                routing = null,
                pedometer = false,
                elevationAffectsSpeed = false,
                descentSpeed = null,
                typicalSpeed = 72.22222222222223, // 260kmph
            )
            // Rail routes as TravelMode.Driving, so selecting it becomes the remembered default
            // for driving; 22.222 m/s × 3.6 = 80 km/h.
            Rail -> ActivityTypeSettings(
                unit = "trip",
                icon = railIcon,
                pace = false,
                nautical = false,
                routing = TravelMode.Driving,
                pedometer = false,
                elevationAffectsSpeed = false,
                descentSpeed = null,
                typicalSpeed = 22.22222222222222,
            )
            // 1.7361 m/s × 3.6 = 6.25 km/h, routed as a pedestrian.
            HorsebackRiding -> ActivityTypeSettings(
                unit = "ride",
                icon = horsebackIcon,
                pace = false,
                nautical = false,
                routing = TravelMode.Pedestrian,
                pedometer = false,
                elevationAffectsSpeed = true,
                descentSpeed = null,
                typicalSpeed = 1.7361111111111112,
            )
            // 4.4444 m/s × 3.6 = 16 km/h, like RollerSkating, but with no routing mode and no
            // elevation effect.
            IceSkating -> ActivityTypeSettings(
                unit = "skate",
                icon = iceSkatingIcon,
                pace = false,
                nautical = false,
                routing = null,
                pedometer = false,
                elevationAffectsSpeed = false,
                descentSpeed = null,
                typicalSpeed = 4.444444444444445,
            )
            // RollerSkating and Skateboarding share descentSpeed 5.5556 m/s × 3.6 = 20 km/h,
            // written as a literal equal to fastPace's value.
            RollerSkating -> ActivityTypeSettings(
                unit = "skate",
                icon = rollerSkatingIcon,
                pace = false,
                nautical = false,
                routing = TravelMode.Pedestrian,
                pedometer = false,
                elevationAffectsSpeed = true,
                descentSpeed = 5.555555555555555,
                typicalSpeed = 4.444444444444445,
            )
            Skateboarding -> ActivityTypeSettings(
                unit = "trip",
                icon = skateboardingIcon,
                pace = false,
                nautical = false,
                routing = TravelMode.Pedestrian,
                pedometer = false,
                elevationAffectsSpeed = true,
                descentSpeed = 5.555555555555555,
                typicalSpeed = 3.611111111111111,
            )
            SkiTouring -> ActivityTypeSettings(
                unit = "tour",
                icon = skiTouringIcon,
                pace = false,
                nautical = false,
                routing = TravelMode.Pedestrian,
                pedometer = false,
                elevationAffectsSpeed = true,
                descentSpeed = 6.666666666666667,
                typicalSpeed = 0.8944444444444445,
            )
            // 4.4444 m/s × 3.6 = 16 km/h typical with a 24 km/h descent, while SkiTouring,
            // DownhillSkiing and Snowboarding pair the same descent with 3.22 km/h.
            CrossCountrySkiing -> ActivityTypeSettings(
                unit = "trip",
                icon = crossCountrySkiingIcon,
                pace = false,
                nautical = false,
                routing = TravelMode.Pedestrian,
                pedometer = false,
                elevationAffectsSpeed = true,
                descentSpeed = 6.666666666666667,
                typicalSpeed = 4.444444444444445,
            )
            DownhillSkiing -> ActivityTypeSettings(
                unit = "trip",
                icon = skiingIcon,
                pace = false,
                nautical = false,
                routing = TravelMode.Pedestrian,
                pedometer = false,
                elevationAffectsSpeed = true,
                descentSpeed = 6.666666666666667,
                typicalSpeed = 0.8944444444444445,
            )
            Snowboarding -> ActivityTypeSettings(
                unit = "trip",
                icon = snowboardingIcon,
                pace = false,
                nautical = false,
                routing = TravelMode.Pedestrian,
                pedometer = false,
                elevationAffectsSpeed = true,
                descentSpeed = 6.666666666666667,
                typicalSpeed = 0.8944444444444445,
            )
            Snowshoeing -> ActivityTypeSettings(
                unit = "snowshoe",
                icon = snowshoeingIcon,
                pace = true,
                nautical = false,
                routing = TravelMode.Pedestrian,
                pedometer = false,
                elevationAffectsSpeed = true,
                typicalSpeed = 0.8944444444444445,
                descentSpeed = null,
            )
            // 11.111 m/s × 3.6 = 40 km/h, routed as TravelMode.Cycling with no elevation effect.
            Snowmobiling -> ActivityTypeSettings(
                unit = "ride",
                icon = snowmobilingIcon,
                pace = false,
                nautical = false,
                routing = TravelMode.Cycling,
                pedometer = false,
                elevationAffectsSpeed = false,
                descentSpeed = null,
                typicalSpeed = 11.11111111111111,
            )
            // Uses the 3.22 km/h literal rather than walkPace (5 km/h) and shows pace.
            WheelchairWalkPace -> ActivityTypeSettings(
                unit = "trip",
                icon = wheelchairIcon,
                pace = true,
                nautical = false,
                routing = TravelMode.Pedestrian,
                pedometer = false,
                elevationAffectsSpeed = true,
                typicalSpeed = 0.8944444444444445,
                descentSpeed = null,
            )
            // Only Running and this entry allow the pedometer. Base 4.44 m/s = 16 km/h, capped at
            // fastPace (20 km/h).
            WheelchairRunPace -> ActivityTypeSettings(
                unit = "trip",
                icon = wheelchairRunIcon,
                pace = true,
                nautical = false,
                routing = TravelMode.Pedestrian,
                pedometer = true,
                elevationAffectsSpeed = true,
                typicalSpeed = 4.444444444444445,
                descentSpeed = fastPace,
            )
            // Other is what getDefaultFor returns for travel modes it does not list; it routes as
            // a pedestrian at walkPace (5 km/h).
            Other -> ActivityTypeSettings(
                unit = "trip",
                icon = otherIcon,
                pace = false,
                nautical = false,
                routing = TravelMode.Pedestrian,
                pedometer = false,
                elevationAffectsSpeed = true,
                descentSpeed = null,
                typicalSpeed = walkPace,
            )
        }
    }

    /**
     * Maps every entry to its display-name string resource; like profile, the when must stay
     * exhaustive, so a new entry also needs a label here.
     */
    val labelRes: Int? get() {
        return when (this) {
            Unknown -> R.string.activity_type_unknown
            Walking -> R.string.activity_type_walking
            Running -> R.string.activity_type_running
            Hiking -> R.string.activity_type_hiking
            Mountaineering -> R.string.activity_type_mountaineering
            Hunting -> R.string.activity_type_hunting
            Climbing -> R.string.activity_type_climbing
            Cycling -> R.string.activity_type_cycling
            GravelCycling -> R.string.activity_type_gravel_cycling
            MountainBiking -> R.string.activity_type_mountain_biking
            Driving -> R.string.activity_type_driving
            Motorcycling -> R.string.activity_type_motorcycling
            Swimming -> R.string.activity_type_swimming
            Kayaking -> R.string.activity_type_kayaking
            Rafting -> R.string.activity_type_rafting
            PaddleBoarding -> R.string.activity_type_paddle_boarding
            Canoeing -> R.string.activity_type_canoeing
            Rowing -> R.string.activity_type_rowing
            Boating -> R.string.activity_type_boating
            Sailing -> R.string.activity_type_sailing
            Surfing -> R.string.activity_type_surfing
            Flying -> R.string.activity_type_flying
            Rail -> R.string.activity_type_rail
            HorsebackRiding -> R.string.activity_type_horseback_riding
            IceSkating -> R.string.activity_type_ice_skating
            RollerSkating -> R.string.activity_type_roller_skating
            Skateboarding -> R.string.activity_type_skateboarding
            SkiTouring -> R.string.activity_type_ski_touring
            CrossCountrySkiing -> R.string.activity_type_cross_country_skiing
            DownhillSkiing -> R.string.activity_type_skiing
            Snowboarding -> R.string.activity_type_snowboarding
            Snowshoeing -> R.string.activity_type_snowshoeing
            Snowmobiling -> R.string.activity_type_snowmobiling
            WheelchairWalkPace -> R.string.activity_type_wheelchair
            WheelchairRunPace -> R.string.activity_type_wheelchair_run
            Other -> R.string.activity_type_other
        }
    }

    /**
     * Sets or clears this type's speed override: it loads the whole fph_activity_speeds object,
     * changes only this type's key and writes the full object back.
     */
    fun setSpeed(speed: Double?, context: Context) {
        val speeds = loadSpeeds(context)

        // A non-null speed replaces this type's entry and null removes it, after which getSpeed
        // returns null; JSONObject.put rejects NaN and infinite doubles with a JSONException that
        // is not caught here.
        if (speed != null) {
            speeds.put(this.value, speed)
        } else {
            speeds.remove(this.value)
        }

        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

        // Stored as JSON text, e.g. {"running":3.1,"cycling":6.0} after two overrides.
        sharedPreferences
            .edit()
            .putString("fph_activity_speeds", speeds.toString())
            .apply()
    }

    /**
     * getDouble throws JSONException for a missing key or a value it cannot read as a number, and
     * that becomes null; a stored numeric string such as "3.5" is coerced and returned as 3.5.
     */
    fun getSpeed(context: Context): Double? {
        return try {
            loadSpeeds(context).getDouble(this.value)
        } catch (e: JSONException) {
            null
        }
    }

    /**
     * Never throws: an absent preference or unparseable text yields an empty JSONObject, so the
     * next setSpeed replaces bad stored text with a fresh object that holds one entry.
     */
    private fun loadSpeeds(context: Context): JSONObject {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        val str = sharedPreferences.getString("fph_activity_speeds", null)

        return if (str != null) {
            try {
                JSONObject(str)
            } catch (e: JSONException) {
                JSONObject()
            }
        } else {
            JSONObject()
        }
    }
}
