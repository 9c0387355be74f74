/*
 * Gathers the app's shared extension helpers. It builds Moshi JSON adapters for model types, adds
 * a MapLayerGroup's sources and layers to a Mapbox style at computed positions and toggles layer
 * visibility by id prefix, and turns Retrofit responses into ApiResult values. It also holds unit
 * and coordinate conversions, subscription tier rules, file I/O and model-to-database mappers. Raw
 * track segments live under filesDir/tracks as "<uuid>.track": saveRawSegments writes that file,
 * hasRawSegments checks for it and loadRawSegments parses it back. Track display helpers first
 * call displaysNauticalUnits, which reads the default shared preferences, and then pick a
 * formatter's unit system.
 */
package com.pelnerix.footpath.api

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.location.Location
import android.util.Log
import android.util.TypedValue
import androidx.preference.PreferenceManager
import com.pelnerix.footpath.R
import com.pelnerix.footpath.api.responses.ErrorResponse
import com.pelnerix.footpath.database.DatabaseList
import com.pelnerix.footpath.database.DatabaseTrack
import com.pelnerix.footpath.database.DatabaseListColor
import com.pelnerix.footpath.database.DatabaseListRoute
import com.pelnerix.footpath.database.RouteEntity
import com.pelnerix.footpath.map.MapLayerGroup
import com.pelnerix.footpath.models.DeviceMotionPoint
import com.pelnerix.footpath.models.ElevationStats
import com.pelnerix.footpath.models.EliteStatus
import com.pelnerix.footpath.models.EliteTier
import com.pelnerix.footpath.models.ListColor
import com.pelnerix.footpath.models.ListRoute
import com.pelnerix.footpath.models.Route
import com.pelnerix.footpath.models.Track
import com.pelnerix.footpath.models.TrackMetadata
import com.pelnerix.footpath.models.TrackMotionInterval
import com.pelnerix.footpath.models.TrackPoint
import com.pelnerix.footpath.models.TrackSegment
import com.pelnerix.footpath.models.TrackSegmentSummary
import com.pelnerix.footpath.models.TrackStatInterval
import com.pelnerix.footpath.models.Trip
import com.pelnerix.footpath.models.UndoStateWrapper
import com.pelnerix.footpath.store.PurchaseManager
import com.pelnerix.footpath.tracks.parse
import com.pelnerix.footpath.tracks.serialize
import com.pelnerix.footpath.utils.DistanceFormatter
import com.pelnerix.footpath.utils.DistanceUnit
import com.pelnerix.footpath.utils.DurationFormatter
import com.pelnerix.footpath.utils.ElevationFormatter
import com.pelnerix.footpath.utils.PaceFormatter
import com.pelnerix.footpath.utils.SpeedFormatter
import com.pelnerix.footpath.utils.Verbosity
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.layers.CircleLayer
import com.mapbox.mapboxsdk.style.layers.FillLayer
import com.mapbox.mapboxsdk.style.layers.Layer
import com.mapbox.mapboxsdk.style.layers.LineLayer
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.layers.RasterLayer
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.adapters.Rfc3339DateJsonAdapter
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import retrofit2.Response
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.io.Reader
import java.io.StringWriter
import java.io.UnsupportedEncodingException
import java.lang.reflect.ParameterizedType
import java.text.Normalizer
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs

/**
 * Each of these getters builds a new Moshi instance on every access. The nullSafe wrapper writes a
 * null Date as JSON null and reads JSON null back as null, while non-null dates use the RFC 3339
 * text form.
 */
val EliteStatus.Companion.jsonAdapter: JsonAdapter<EliteStatus>
    get() = Moshi.Builder()
        .add(Date::class.java, Rfc3339DateJsonAdapter().nullSafe())
        .build().adapter(EliteStatus::class.java)

/**
 * The models List type is written fully qualified because the bare name List in this file means
 * Kotlin's collection type.
 */
val com.pelnerix.footpath.models.List.Companion.jsonAdapter: JsonAdapter<com.pelnerix.footpath.models.List>
    get() = Moshi.Builder()
        .add(Date::class.java, Rfc3339DateJsonAdapter().nullSafe())
        .build().adapter(com.pelnerix.footpath.models.List::class.java)

val Route.Companion.jsonAdapter: JsonAdapter<Route>
    get() = Moshi.Builder()
        .add(Date::class.java, Rfc3339DateJsonAdapter().nullSafe())
        .build().adapter(Route::class.java)

val Track.Companion.jsonAdapter: JsonAdapter<Track>
    get() = Moshi.Builder()
        .add(Date::class.java, Rfc3339DateJsonAdapter().nullSafe())
        .build().adapter(Track::class.java)

val TrackMetadata.Companion.jsonAdapter: JsonAdapter<TrackMetadata>
    get() = Moshi.Builder()
        .add(Date::class.java, Rfc3339DateJsonAdapter().nullSafe())
        .build().adapter(TrackMetadata::class.java)

val TrackMotionInterval.Companion.jsonAdapter: JsonAdapter<TrackMotionInterval>
    get() = Moshi.Builder()
        .add(Date::class.java, Rfc3339DateJsonAdapter().nullSafe())
        .build().adapter(TrackMotionInterval::class.java)

val TrackPoint.Companion.jsonAdapter:JsonAdapter<TrackPoint>
    get() = Moshi.Builder()
        .add(Date::class.java, Rfc3339DateJsonAdapter().nullSafe())
        .build().adapter(TrackPoint::class.java)

val TrackStatInterval.Companion.jsonAdapter: JsonAdapter<TrackStatInterval>
    get() = Moshi.Builder()
        .add(Date::class.java, Rfc3339DateJsonAdapter().nullSafe())
        .build().adapter(TrackStatInterval::class.java)

val Trip.Companion.jsonAdapter: JsonAdapter<Trip>
    get() = Moshi.Builder()
        .add(Date::class.java, Rfc3339DateJsonAdapter().nullSafe())
        .build().adapter(Trip::class.java)

/**
 * No Date adapter is registered here, unlike the other adapter getters in this file.
 */
val UndoStateWrapper.Companion.jsonAdapter: JsonAdapter<UndoStateWrapper>
    get() = Moshi.Builder()
        .build().adapter(UndoStateWrapper::class.java)

val DeviceMotionPoint.Companion.jsonAdapter: JsonAdapter<DeviceMotionPoint>
    get() = Moshi.Builder()
        .add(Date::class.java, Rfc3339DateJsonAdapter().nullSafe())
        .build().adapter(DeviceMotionPoint::class.java)

val TrackSegmentSummary.Companion.listJsonAdapter: JsonAdapter<List<TrackSegmentSummary>>
    get() {
        // Moshi needs a parameterized List<TrackSegmentSummary> type to adapt a generic
        // collection, because List::class.java alone carries no element type.
        val type: ParameterizedType = Types.newParameterizedType(
            List::class.java,
            TrackSegmentSummary::class.java
        )
        return Moshi.Builder()
            .add(Date::class.java, Rfc3339DateJsonAdapter().nullSafe())
            .build().adapter(type)
    }

/**
 * Keeps style order, so lastOrNull() returns the topmost casing shape layer.
 */
val Style.lineCasingLayers: List<Layer>
    get() = shapeLayers.filter {
        it.isCasing
    }

/**
 * Maps value linearly from one range onto the other with no clamping. For example, 5 in 0..10
 * mapped onto 100..200 gives (5 - 0) * 100 / 10 + 100 = 150, and 20 in 0..10 maps to 300.
 */
fun interpolateRange(value: Float, from: ClosedRange<Float>,
                     to: ClosedRange<Float>): Float {
    return (value - from.start) * (to.endInclusive - to.start) /
            (
                    from.endInclusive - from.start) + to.start
}

/**
 * NFD splits accented characters into a base letter followed by combining marks, and the regex
 * then removes those marks, so "café" becomes "cafe".
 */
fun String.normalized(): String {
    val temp = Normalizer.normalize(this, Normalizer.Form.NFD)
    return temp.replace("\\p{InCombiningDiacriticalMarks}+".toRegex(), "")
}

/**
 * Matching uses the id suffix only, so any layer type whose id ends in "-casing", "-case" or "-bg"
 * counts.
 */
val Layer.isCasing: Boolean get() = id.endsWith("-casing") || id.endsWith("-case") || id.endsWith("-bg")

/**
 * Keeps only line, fill and circle layers whose source id does not start with "mapbox-". A null
 * sourceId makes the ?. expression null, null == false is false, and so such layers are excluded.
 */
val Style.shapeLayers: List<Layer> get() = layers.filter {
    (it is LineLayer && (it.sourceId?.startsWith("mapbox-") == false)) ||
    (it is FillLayer && (it.sourceId?.startsWith("mapbox-") == false)) ||
    (it is CircleLayer && (it.sourceId?.startsWith("mapbox-") == false))
}

/**
 * Sources are added before layers so every group layer's source is already in the style. Sources
 * and layers whose ids are already present are skipped, so applying the same group twice adds
 * nothing new.
 */
fun Style.applyLayerGroup(group: MapLayerGroup) {
    for (source in group.sources) {
        if (getSource(source.id) == null) {
            addSource(source)
        }
    }

    for (layer in group.layers) {
        if (getLayer(layer.id) != null) continue

        // Semi-transparent raster layers go below the first non-tunnel road layer
        var belowLayer: Layer? = null
        // Opaque rasters, and translucent rasters when no road layer matches, end up at the top
        // through addLayer. A casing symbol or line goes above the topmost casing layer, or above
        // the topmost shape layer if there is no casing layer. Other line layers and circle layers
        // go above the topmost shape layer. shapeLayers is recomputed on each pass, so each newly
        // added line or circle layer lands above the one added before it, which keeps the group's
        // order.
        val aboveLayer: Layer? = when (layer) {
            is RasterLayer -> {
                // A null opacity skips the below-road placement, the same as an opaque raster.
                val opacity: Float? = layer.rasterOpacity.value
                if (opacity != null && opacity < 1.0f) {
                    belowLayer = layers
                        .filterIsInstance<LineLayer>()
                        .filter { it.sourceLayer == "road" }
                        .filter { !it.id.startsWith("tunnel") }
                        .firstOrNull()
                }
                null
            }
            is SymbolLayer -> if (layer.isCasing) {
                lineCasingLayers.lastOrNull() ?: shapeLayers.lastOrNull()
            } else {
                null
            }
            is LineLayer -> if (layer.isCasing) {
                lineCasingLayers.lastOrNull() ?: shapeLayers.lastOrNull()
            } else {
                shapeLayers.lastOrNull()
            }
            is CircleLayer -> shapeLayers.lastOrNull()
            else -> null
        }

        when {
            // belowLayer is checked first. For raster layers aboveLayer is always null, so the two
            // placements never compete.
            belowLayer != null -> addLayerBelow(layer, belowLayer.id)
            aboveLayer != null -> addLayerAbove(layer, aboveLayer.id)
            else -> addLayer(layer)
        }
    }

    // The layer list is read after insertion so newly added layers are matched too. Matching is by
    // prefix, so "trail" also hits "trail-casing". Hidden prefixes run after visible ones, so a
    // layer matched by both ends up with visibility none.
    val layers = this.layers
    for (layerId in group.visibleLayers) {
        for (selectedLayer in layers) {
            if (selectedLayer.id.startsWith(layerId)) {
                selectedLayer.setProperties(PropertyFactory.visibility("visible"))
            }
        }
    }
    for (layerId in group.hiddenLayers) {
        for (selectedLayer in layers) {
            if (selectedLayer.id.startsWith(layerId)) {
                selectedLayer.setProperties(PropertyFactory.visibility("none"))
            }
        }
    }
}

/**
 * Group layers are removed before the group's sources, so no remaining group layer still refers to
 * a source when it is removed. Missing ids are skipped.
 */
fun Style.removeLayerGroup(group: MapLayerGroup) {
    for (layer in group.layers) {
        getLayer(layer.id)?.let { removeLayer(it) }
    }
    for (source in group.sources) {
        getSource(source.id)?.let { removeSource(it) }
    }

    // Every style layer whose id starts with any prefix in either visibleLayers or hiddenLayers is
    // set to visibility none.
    val layers = this.layers
    for (layerId in group.visibleLayers) {
        for (selectedLayer in layers) {
            if (selectedLayer.id.startsWith(layerId)) {
                selectedLayer.setProperties(PropertyFactory.visibility("none"))
            }
        }
    }
    for (layerId in group.hiddenLayers) {
        for (selectedLayer in layers) {
            if (selectedLayer.id.startsWith(layerId)) {
                selectedLayer.setProperties(PropertyFactory.visibility("none"))
            }
        }
    }
}

/**
 * Success needs both a 2xx code and a non-null body, so a 2xx reply without a body becomes a
 * Failure. errorBody().string() consumes the body, so it can be read only once. A missing error
 * body, or JSON that decodes to null, falls back to ErrorResponse(code(), "Unknown error").
 * Malformed JSON makes fromJson throw, and that exception reaches the caller.
 */
fun <T> Response<T>.parseResponse(): ApiResult<T, ErrorResponse> {
    val body = body()
    return if (isSuccessful && body != null) {
        Success(body)
    } else {
        val moshi: Moshi = Moshi.Builder().build()
        val jsonAdapter: JsonAdapter<ErrorResponse> =
            moshi.adapter(ErrorResponse::class.java)

        Failure(
            errorBody()?.string()?.let {
                jsonAdapter.fromJson(it)
            } ?: ErrorResponse(code(), "Unknown error")
        )
    }
}

fun <T> Response<T>.toApiResult(): ApiResult<T, ErrorResponse> = parseResponse()

/**
 * Divides by the display density. For example, 300 px at density 3.0 gives 100 dp.
 */
fun pixelsToDp(pixels: Float, resources: Resources): Float {
    val scale = resources.displayMetrics.density
    return pixels / scale
}

/**
 * Multiplies by the display density. For example, 100 dp at density 2.0 gives 200 px.
 */
fun dpToPx(dp: Float, resources: Resources) =
    TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        dp, resources.displayMetrics
    )

/**
 * Scaled pixels include the user's font size setting, so the result can differ from dpToPx for the
 * same number.
 */
fun spToPx(sp: Float, resources: Resources) =
    TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_SP, sp,
        resources.displayMetrics
    )

/**
 * Only builds the path. Neither the file nor the tracks directory is created here.
 */
fun Track.rawSegmentsFile(context: Context): java.io.File {
    val path = java.io.File(context.filesDir, "tracks")

    return java.io.File(path, "$uuid.track")
}

/**
 * Finds a partition point and requires the predicate to be true for a leading run of [startIndex,
 * endIndex) and false after it. It returns how many elements of that range pass, counted from
 * startIndex. For example, [1,3,5,7] with { it < 5 } probes index 2 (false, max=2), then index 1
 * (true, min=2), and returns 2. An empty range returns 0.
 */
fun <T> List<T>.binarySearch(startIndex: Int = 0, endIndex: Int = size,
                             predicate: (T) -> Boolean): Int {
    var minIndex = startIndex
    var maxIndex = endIndex
    while (minIndex != maxIndex) {
        val index = minIndex + (maxIndex - minIndex) / 2
        if (predicate(this[index]))
            minIndex = index + 1
        else
            maxIndex = index
    }
    return minIndex - startIndex
}

/**
 * A PointF's x is read as longitude and its y as latitude, matching the inverse conversion in
 * toFloat.
 */
fun List<PointF>.toDouble(): List<Point> {
    return map { point ->
        Point.fromLngLat(point.x.toDouble(), point.y.toDouble())
    }
}

/**
 * Going through Float keeps only about seven significant digits of each coordinate.
 */
fun List<Point>.toFloat(): List<PointF> {
    return map { point ->
        PointF(point.longitude().toFloat(), point.latitude().toFloat())
    }
}

/**
 * toLong truncates below one millisecond. For example, 1.5 s adds 1500 ms, and 0.0004 s adds
 * nothing.
 */
fun Date.addingSeconds(sec: Double) = Date(this.time + (sec * 1000).toLong())
/**
 * Returns fractional seconds, for example 1.5 for a 1500 ms gap. The result is negative when other
 * is the later date.
 */
fun Date.secondsSince(other: Date) = (time - other.time) / 1000.0
/**
 * Altitude is passed as the point's third coordinate.
 */
fun Location.toPoint(): Point = Point.fromLngLat(longitude, latitude, altitude)

@Suppress("unused")
fun LatLng.toPoint(): Point = Point.fromLngLat(longitude, latitude)
/**
 * LatLng takes latitude first, the reverse of Point.fromLngLat.
 */
val Point.toLatLng: LatLng get() = LatLng(
    latitude(), longitude()
)

@Suppress("unused")
fun Bitmap.flipHorizontally(): Bitmap {
    // Scaling x by -1 around the vertical centre line mirrors the image. With a y scale of 1, the
    // pivot's y value has no effect.
    val matrix = Matrix().apply { postScale(-1f, 1f, width / 2f, width / 2f) }
    return Bitmap.createBitmap(this, 0, 0, width, height, matrix, true)
}

/**
 * No expiry date gives None, and an expiry still in the future gives Elite. An expired status that
 * does not auto-renew gives None. An expired auto-renewing status gives Elite for 24 hours after
 * expiry: expiring 2 h ago gives -7,200,000 > -86,400,000. After that window it gives Elite only
 * when the purchase manager's flag is disabled.
 */
val EliteStatus.eliteTier: EliteTier
    get() {
        val none = EliteTier.None
        val elite = EliteTier.Elite

        val expireDate = this.expiresAt ?: return none

        // Subscription has expired
        if (expireDate.before(Date())) {
            val autoRenewBufferPeriod = -86400000 // -24 hours
            if (autoRenews && ((expireDate.time - Date().time) > autoRenewBufferPeriod)) {
                // Auto-renewing subscriptions keep access for a buffer period after expiry
                return elite
            } else if (autoRenews) {
                // Past the buffer period, access depends on the purchase manager's flag
                val purchaseManager = PurchaseManager.instance
                    ?: throw IllegalStateException("PurchaseManager must be initialized")
                // The purchase manager is needed only on this path, so a missing instance throws
                // only for auto-renewing statuses more than 24 hours past expiry.
                if (purchaseManager.isFlagDisabled()) return elite
            }

            return none
        }

        return elite
    }

/**
 * Returns false when either the expiry date or the product id is null. Otherwise it returns true
 * unless the product id ends in ".month_pass".
 */
val EliteStatus.isSubscription: Boolean
    get() {
        val expireDate = this.expiresAt ?: return false
        val productID = this.productId ?: return false

        return (expireDate != null && !productID.endsWith(".month_pass"))
    }

/**
 * A status with no expiry date never counts as expired.
 */
val EliteStatus.isExpired: Boolean
    get() {
        val expireDate = this.expiresAt
        return expireDate?.before(Date()) ?: false
    }

/**
 * Adds the sizes of the three collections. Overlap between them is not checked.
 */
val EliteStatus.passCount: Int
    get() = this.trackIds.size + this.routeIds.size + unactivatedPasses.size

/**
 * Sends the JSON text of the object as the body with media type application/json.
 */
fun JSONObject.toRequestBody(): RequestBody =
    toString().toRequestBody("application/json".toMediaType())

fun Activity.forcePortraitOnSmallerScreens() {
    // On screens where the is_tablet resource is true, the requested orientation is left as it
    // was.
    if (!resources.getBoolean(R.bool.is_tablet)) {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }
}

/**
 * Fields are joined with commas and no trailing newline. A field containing a comma, quote or
 * newline is wrapped in quotes with its inner quotes doubled, so a"b becomes "a""b".
 */
fun List<String>.toCSV(): String {
    return this.map { i ->
        var n = i
        // Escape quotes and double-quote field if necessary

        if (n.contains(',') || n.contains('"') || n.contains('\n')) {
            n = n.replace("\"", "\"\"") // Escape quotes by doubling them
            n = "\"$n\"" // Wrap field with quotes
        }

        n
    }.joinToString(",")
}

/**
 * Only builds the path. The file need not exist.
 */
fun fileInFilesDir(context: Context, name: String): File {
    val path = context.filesDir
    return File(path, name)
}

/**
 * FileNotFoundException comes from opening the stream, before the try. Read errors are logged
 * and rethrown. Decoding uses the default charset, which on Android
 * is UTF-8.
 */
@Throws(FileNotFoundException::class)
fun File.readFileToString(): String {
    val stream = FileInputStream(this)
    val reader: Reader = InputStreamReader(stream)
    val builder = StringWriter()

    try {
        // Copies the file in 4096-character chunks until read returns -1 at end of file.
        val buffer = CharArray(4096)
        var read: Int
        while (reader.read(buffer).also { read = it } != -1) {
            builder.write(buffer, 0, read)
        }
    } catch (e: IOException) {
        Log.w("FileUtils", e.toString())
        throw e
    } finally {
        try {
            reader.close()
        } catch (e: IOException) {
            Log.e("FileUtils", e.toString())
        }
    }
    return builder.toString()
}

/**
 * FileOutputStream truncates any existing file. Write failures are logged and rethrown.
 */
@Throws(FileNotFoundException::class, UnsupportedEncodingException::class)
fun File.writeStringToFile(string: String) {
    // UTF-8 is named explicitly, so the bytes written do not depend on the default charset.
    // Closing the writer also closes the FileOutputStream.
    val writer = OutputStreamWriter(
        FileOutputStream(this),
        "UTF-8"
    )
    try {
        writer.write(string)
        writer.flush()
    } catch (e: IOException) {
        Log.e("FileUtils", e.toString())
        throw e
    } finally {
        try {
            writer.close()
        } catch (e: IOException) {
            Log.e("FileUtils", e.toString())
        }
    }
}

/**
 * Bytes passed in as data take precedence over the file on disk. A track with neither data nor a
 * segments file gets an empty list, and the parser is not called.
 */
fun Track.loadRawSegments(context: Context, data: ByteArray? = null): List<TrackSegment> {
    val fileData = if (data != null) {
        data
    } else if (this.hasRawSegments(context)) {
        rawSegmentsFile(context).readBytes()
    } else {
        return listOf()
    }

    return TrackSegment.parse(fileData)
}

/**
 * mkdirs creates the tracks directory on first save. createNewFile does nothing if the file
 * already exists, and writeBytes then replaces its contents.
 */
fun Track.saveRawSegments(context: Context) {
    val data = TrackSegment.serialize(this, trackPoints)
    rawSegmentsFile(context).also {
        it.parentFile?.mkdirs()
        it.createNewFile()
        it.writeBytes(data)
    }
}

fun Track.hasRawSegments(context: Context): Boolean = rawSegmentsFile(context).exists()

/**
 * Uses the zone id recorded with the device metadata, or the device's current zone when none was
 * recorded. Java's TimeZone.getTimeZone returns GMT for an id it does not recognise.
 */
val Track.timezone: TimeZone get() =
    this.deviceMetadata.timezone?.let { TimeZone.getTimeZone(it) }
        ?: TimeZone.getDefault()

/**
 * Only activities whose profile is nautical can get nautical units. A stored "fph_units" value
 * that equals some DistanceUnit's value counts as an explicit choice and gives false. Any other
 * value, including a null read, gives true.
 */
fun Track.displaysNauticalUnits(context: Context): Boolean {
    if (!activity.profile.nautical) return false
    // Nautical units are shown only while no explicit unit system is chosen
    val unitsValue = PreferenceManager.getDefaultSharedPreferences(context)
        .getString("fph_units", "system")
    val unit = unitsValue?.let { value ->
        DistanceUnit.values().firstOrNull { it.value == value }
    }
    return unit == null
}

/**
 * An explicit title is returned as is. Otherwise, when there is a start time, the name is built
 * from a weekday and a time-of-day bucket. Hours 6–11 give morning, 12–16 afternoon, 17–22
 * evening, and 23 or 0–5 night, so a Saturday 18:30 start uses the evening string with "Saturday".
 * A track without a start time gets the generic untitled string.
 */
fun Track.displayReadyTitle(context: Context): String {
    if (title != null) return title!!

    val date = startTime
    if (date != null) {
        val locale = Locale.getDefault()
        // The calendar and the formatter both use the track's zone, so the hour bucket and the
        // weekday follow the recorded zone, not the device's.
        val calendar = Calendar.getInstance(timezone, locale)
        calendar.time = date

        val format = SimpleDateFormat("EEEE", locale)
        format.timeZone = timezone
        val dateString = format.format(date)

        val time = when (calendar.get(Calendar.HOUR_OF_DAY)) {
            in 6..11 -> String.format(
                context.getString(
                    R.string.untitledTrack_timeOfDay_morning
                ), dateString
            )
            in 12..16 -> String.format(
                context.getString(
                    R.string.untitledTrack_timeOfDay_afternoon
                ), dateString
            )
            in 17..22 -> String.format(
                context.getString(
                    R.string.untitledTrack_timeOfDay_evening
                ), dateString
            )
            else -> String.format(
                context.getString(
                    R.string.untitledTrack_timeOfDay_night
                ), dateString
            )
        }

        // The template's {activity}, {weekday} and {activity_unit} placeholders are replaced. A
        // missing activity label becomes an empty string. The result's first letter is then
        // capitalised for the locale.
        return context.getString(
                R.string.untitledTrack_format
            ).replace("{activity}", activity.labelRes?.let { context.getString(it) } ?: "")
                .replace("{weekday}", time)
                .replace("{activity_unit}", activity.profile.unit)
                .capitalize(locale)
    }

    return context.getString(
        R.string.untitled_track
    )
}

fun Track.toRoute(): Route {
    val route = Route()
    route.name = title
    route.activityType = activity
    route.routeType = type
    // All paths are flattened into one coordinate list, so the route has no breaks where the
    // track's paths had gaps.
    route.coordinates = paths.flatten().toMutableList()
    route.place = place
    return route
}

/**
 * Missing speeds and cadence are stored as 0.0, a null isSaved as false, and segment summaries
 * as a JSON string.
 */
fun Track.toDatabaseTrack(): DatabaseTrack {
    // The arguments are positional, so their order must match DatabaseTrack's constructor
    // parameters. A null firstPoint stores null coordinates.
    return DatabaseTrack(
        uuid, title, type, activity, trackName, routeId, startTime, endTime, encodedPaths,
        firstPoint?.latitude(), firstPoint?.longitude(), stats.distance, stats.duration,
        stats.movingDuration, stats.speed.max ?: 0.0,
        stats.speed.q2 ?: 0.0, stats.cadence.q2 ?: 0.0, stats.ascent,
        stats.ascentDistance, stats.ascentDuration, stats.descent, stats.descentDistance,
        stats.descentDuration, TrackSegmentSummary.listJsonAdapter.toJson(segmentSummaries),
        place, deviceMetadata, formatVersion, isSaved == true, externalId, userId, createdAt,
        updatedAt, deletedAt, acceptedAt, locallyModifiedAt
    )
}

fun Track.formattedDistance(context: Context): String {
    val formatter = DistanceFormatter(context)
    if (displaysNauticalUnits(context)) {
        formatter.unitSystem = DistanceUnit.NAUTICAL
    }
    // Uses the nautical unit system when displaysNauticalUnits is true, and the formatter's own
    // default otherwise.
    return formatter.formatDistance(stats.distance)
}

fun Track.formattedAscent(context: Context): String {
    val formatter = ElevationFormatter(context)
    if (displaysNauticalUnits(context)) {
        formatter.unitSystem = DistanceUnit.NAUTICAL
    }
    // Applies the same nautical rule as formattedDistance, but formats the ascent with
    // ElevationFormatter.
    return formatter.formatDistance(stats.ascent)
}

fun Track.formattedDuration(context: Context): String {
    val formatter = DurationFormatter(context)
    return formatter.formatDuration(stats.duration, Verbosity.NONE)
}

/**
 * The average uses total duration, not moving duration, and is 0.0 when the duration is zero or
 * negative. For example, 5000 distance units over 1500 s gives about 3.33 per second. Activities
 * whose profile uses pace pass that same speed to PaceFormatter, and all others use
 * SpeedFormatter.
 */
fun Track.formattedSpeed(context: Context): String {
    val unitSystem = DistanceUnit.NAUTICAL
    val verbosity = Verbosity.SHORT
    val displaysNautical = displaysNauticalUnits(context)
    val speed = if (stats.duration <= 0) 0.0 else stats.distance / stats.duration
    return if (activity.profile.pace) {
        val formatter = PaceFormatter(
            context
        )
        if (displaysNautical) {
            formatter.unitSystem = unitSystem
        }
        formatter.formatPace(speed, verbosity)
    } else {
        val formatter =
            SpeedFormatter(
                context
            )
        if (displaysNautical) {
            formatter.unitSystem = unitSystem
        }
        formatter.formatSpeed(speed, verbosity)
    }
}

/**
 * Each x in elevations is a fraction of the total distance, and each y is an elevation. With fewer
 * than two points, only distance is set.
 */
fun ElevationStats.Companion.from(distance: Double, elevations: List<PointF>): ElevationStats {
    val stats = ElevationStats()
    stats.distance = distance
    if (elevations.size <= 1) return stats

    var ascent = 0.0
    var ascentDistance = 0.0
    var descent = 0.0
    var descentDistance = 0.0
    // x scaled by the total distance gives the segment length, y is the elevation
    for (index in 0 until elevations.size - 1) {
        val point = elevations[index]
        val next = elevations[index + 1]
        // The fraction step times the total gives the segment length. For example, with distance
        // 1000, x going from 0 to 0.5 gives 500.
        val segmentDistance = (next.x - point.x) * distance
        val elevationChange = next.y - point.y
        val grade = elevationChange / segmentDistance
        // Zero-length or backward segments add nothing, which also discards the grade computed for
        // them. A flat segment goes to the ascent branch, adds 0 and adds no distance.
        if (segmentDistance > 0) {
            if (elevationChange >= 0) {
                ascent += elevationChange
                // Only grades steeper than 1 % add distance. With distance 1000, points (0,10),
                // (0.5,20) and (1,15) give ascent 10 and ascentDistance 500, plus descent -5 and
                // descentDistance 0, because |-5/500| is exactly 0.01.
                if (abs(grade) > 0.01) {
                    ascentDistance += segmentDistance
                }
            } else {
                // elevationChange is negative here, so descent builds up as a negative total.
                descent += elevationChange
                if (abs(grade) > 0.01) {
                    descentDistance += segmentDistance
                }
            }
        }
    }
    stats.ascent = ascent
    stats.ascentDistance = ascentDistance
    stats.descent = descent
    stats.descentDistance = descentDistance
    return stats
}

/**
 * A list with a null name gets the untitled-list string.
 */
fun com.pelnerix.footpath.models.List.displayReadyTitle(context: Context): String =
    name ?: context.resources.getString(
        R.string.untitled_list
    )

fun com.pelnerix.footpath.models.List.toDatabaseList(): DatabaseList {
    // The arguments are positional and must follow DatabaseList's constructor order. order is
    // stored as its toString text, or null.
    return DatabaseList(
        uuid,
        name,
        sortMode,
        sortIndex,
        order?.toString(),
        role,
        createdAt,
        updatedAt,
        deletedAt,
        acceptedAt,
        locallyModifiedAt,
        syncToken
    )
}

fun ListColor.toDatabaseListColor(): DatabaseListColor {
    return DatabaseListColor(
        this.id,
        this.listId,
        this.color,
        this.title,
        this.sortIndex,
        this.createdAt,
        this.updatedAt,
        this.deletedAt,
        this.acceptedAt
    )
}

fun ListRoute.toDatabaseListRoute(): DatabaseListRoute {
    // Embedded route and color objects take precedence over the stored routeId and colorId when
    // present.
    return DatabaseListRoute(
        listId = listId,
        routeId = route?.routeId ?: routeId,
        colorId = color?.id ?: colorId,
        sortIndex = sortIndex,
        isHidden = isHidden,
        addedBy = addedBy?.toString(),
        createdAt = createdAt,
        updatedAt = updatedAt,
        deletedAt = deletedAt,
        acceptedAt = acceptedAt,
    )
}

/**
 * A route with a null name gets the untitled-route string.
 */
fun Route.displayReadyTitle(context: Context): String =
    name ?: context.resources.getString(
        R.string.untitled_route
    )

fun Route.toDatabaseRoute(): RouteEntity {
    // A route with no coordinates stores 0.0 for both first-point latitude and longitude.
    return RouteEntity(
        routeId,
        name,
        coordinates.firstOrNull()?.latitude() ?: 0.0,
        coordinates.firstOrNull()?.longitude() ?: 0.0,
        geometry.polyline,
        geometry.elevationPolyline,
        routeType,
        activityType,
        description,
        place,
        deviceMetadata,
        userId,
        createdAt,
        updatedAt,
        deletedAt,
        acceptedAt,
        locallyModifiedAt
    )
}

/**
 * A BitmapDrawable returns its own bitmap, and scale is ignored. Other drawables are copied
 * through constantState, so changing the copy's bounds leaves the original alone, and the result
 * is null when there is no constant state. The size is the intrinsic size times scale, which must
 * be positive because Bitmap.createBitmap rejects zero or negative dimensions.
 */
fun Drawable.getBitmap(scale: Int = 1): Bitmap? {
    if (this is BitmapDrawable) return bitmap

    val drawable: Drawable = this.constantState?.newDrawable()?.mutate() ?: return null

    val bitmap = Bitmap.createBitmap(
        drawable.intrinsicWidth * scale, drawable.intrinsicHeight * scale,
        Bitmap.Config.ARGB_8888
    )

    val canvas = Canvas(bitmap)
    drawable.setBounds(0, 0, canvas.width, canvas.height)
    drawable.draw(canvas)

    return bitmap
}

/**
 * Finds the bounding box of every pixel with non-zero alpha and returns null when all pixels are
 * fully transparent, because maxX stays -1. For example, visible pixels only at (2,3) and (5,7)
 * crop a 4×5 bitmap starting at (2,3).
 */
fun Bitmap.cropToTransparentPixels(): Bitmap? {
    var minX: Int = width
    var minY: Int = height
    var maxX: Int = -1
    var maxY: Int = -1

    for (y in 0 until height) {
        for (x in 0 until width) {
            // Infix shr and and bind tighter than >, so this reads ((pixel shr 24) and 0xff) > 0.
            // That is the alpha byte of the ARGB value.
            if (getPixel(x, y) shr 24 and 0xff > 0) {
                if (x < minX) minX = x
                if (x > maxX) maxX = x
                if (y < minY) minY = y
                if (y > maxY) maxY = y
            }
        }
    }

    return if (maxX < minX || maxY < minY) null else Bitmap.createBitmap(
        this, minX, minY, maxX - minX + 1, maxY - minY + 1
    )
}

/**
 * Raises a value below range.start to start and lowers one above endInclusive to endInclusive. For
 * example, 15.clampedTo(0..10) gives 10 and -3 gives 0.
 */
inline fun <T : Comparable<T>> T.clampedTo(range: ClosedRange<T>) = minOf(
    range.endInclusive, maxOf(range.start, this)
)
