/*
 * Records a GPS track in segments and estimates the device heading from rotation sensors. Location
 * fixes enter through recordLocation, which acts only while a segment is started. It appends
 * accepted points to track, queues a serialized event for each point and each segment, battery or
 * app-state change in pendingEntries, and reports newly completed distance splits to listener.
 * After startSensors, rotation sensor events update the two quaternion fields, which heading and
 * shouldUseLocationHeading combine with lastLocationRotation. startSegment must run before
 * endSegment or any metadata write, because those work on the last segment of the track.
 */
package com.pelnerix.footpath.guidance.tracking

import android.content.Context
import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.os.Build
import com.pelnerix.footpath.FootpathApplication
import com.pelnerix.footpath.api.jsonAdapter
import com.pelnerix.footpath.api.secondsSince
import com.pelnerix.footpath.battery.BatteryStatus
import com.pelnerix.footpath.database.DatabaseTemporaryTrackEvent
import com.pelnerix.footpath.models.ContextEventType
import com.pelnerix.footpath.models.DeviceMotionPoint
import com.pelnerix.footpath.models.DistanceUnit
import com.pelnerix.footpath.models.Track
import com.pelnerix.footpath.models.TrackMetadata
import com.pelnerix.footpath.models.TrackMotionInterval
import com.pelnerix.footpath.models.TrackPoint
import com.pelnerix.footpath.models.TrackSegment
import com.pelnerix.footpath.models.TrackSplit
import com.pelnerix.footpath.models.TrackStatInterval
import com.pelnerix.footpath.tracks.addPoint
import com.pelnerix.footpath.tracks.splits
import com.pelnerix.footpath.tracks.updateStats
import com.pelnerix.footpath.utils.Quaternion
import com.pelnerix.footpath.utils.Vector3
import com.mapbox.geojson.Point
import com.mapbox.turf.TurfMeasurement
import com.squareup.moshi.JsonAdapter
import timber.log.Timber
import java.util.Date
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.max

open class TrackRecorder(val context: Context) : SensorEventListener {
    var isPaused = false

    /**
     * Every assignment, null included, is forwarded to listener, so clearing the location also
     * reaches it.
     */
    var lastLocation: Location? = null
        set(value) {
            field = value

            Timber.d("Updating mCurrentLocation $value")

            listener?.onLocationChanged(value)
        }

    /**
     * Filled from TYPE_ROTATION_VECTOR events in onSensorChanged; heading reads it when
     * shouldUseLocationHeading returns true.
     */
    var gameRotation: Quaternion? = null
    /**
     * Filled from TYPE_GAME_ROTATION_VECTOR events; the orientation checks and the calibrated
     * heading path read it.
     */
    var rotationVector: Quaternion? = null
    var listener: TrackingListener? = null
    /**
     * Calibration reference: its gpsCourse, magnetometerHeading, relativeHeading and
     * relativeRotation feed heading and the offset helpers; this class only reads it.
     */
    var lastLocationRotation: LocationRotation? = null
    /**
     * Count of distance units already reported as splits; recordLocation raises it by one per
     * report.
     */
    private var announcedDistance = 0.0
    var track = Track()

    /**
     * Serialized events appended in call order; this class only appends to it.
     */
    var pendingEntries = mutableListOf<DatabaseTemporaryTrackEvent>()

    private var segmentStarted = false

    private val sensorManager =
        context.getSystemService(Context.SENSOR_SERVICE) as SensorManager

    var headingHistory: MutableList<Double> = mutableListOf()

    private val batteryMonitor = BatteryStatus(context)
    /**
     * Reset by every battery-level snapshot; recordLocation takes a new level only once more than
     * 60 s have passed since then.
     */
    private var lastBatteryUpdate = Date(0)
    /**
     * Last values written by the create*Metadata helpers, kept so recordLocation can detect
     * changes.
     */
    private var batteryState = 0
    private var appState = 0

    private val trackJsonAdapter: JsonAdapter<Track> = Track.jsonAdapter
    private val trackPointJsonAdapter: JsonAdapter<TrackPoint> = TrackPoint.jsonAdapter
    private val trackStatIntervalJsonAdapter: JsonAdapter<TrackStatInterval> =
        TrackStatInterval.jsonAdapter
    private val trackMetadataJsonAdapter: JsonAdapter<TrackMetadata> = TrackMetadata.jsonAdapter
    private val trackMotionIntervalJsonAdapter: JsonAdapter<TrackMotionInterval> =
        TrackMotionInterval.jsonAdapter
    private val deviceMotionPointJsonAdapter: JsonAdapter<DeviceMotionPoint> =
        DeviceMotionPoint.jsonAdapter

    val isSegmentStarted get() = this.segmentStarted

    /**
     * Returns 0.0 when no fix is known, which callers cannot tell apart from a real altitude of
     * zero.
     */
    open val altitude: Double
        get() {
            return lastLocation?.altitude ?: 0.0
        }

    /**
     * Speed in m/s from the newest 20 or fewer points of the last segment. With 10 or fewer
     * points, or when the two groups' mean timestamps are under 1 s apart, it returns the last
     * point's reported speed instead, clamped at 0, or 0 when that speed is absent.
     */
    val currentSpeed: Double
        get() {
            val segment = track.trackPoints.lastOrNull()
            val lastPoints = segment?.points?.takeLast(20)

            val lastPointSpeed = lastPoints?.lastOrNull()?.let { it.speed ?: 0.0 } ?: 0.0

            var speed = 0.0
            speed = max(0.0, lastPointSpeed)

            if (lastPoints == null || lastPoints.size <= 10) {
                return speed
            }

            // With 11 to 19 points the groups overlap: for 15 points, take(10) covers indices 0 to
            // 9 and takeLast(10) covers 5 to 14.
            val segmentEnd = lastPoints.takeLast(10)
            val segmentStart = lastPoints.take(10)
            // Seconds between the mean timestamps of the newest and oldest group.
            val segmentTimeInterval =
                segmentEnd.map { it.timestamp.time }.average() / 1000.0 - segmentStart.map { it.timestamp.time }
                    .average() / 1000.0

            if (segmentTimeInterval < 1) {
                return speed
            }

            val lastAvgLocation = Point.fromLngLat(
                segmentEnd.map { it.coordinate.longitude() }.average(),
                segmentEnd.map { it.coordinate.latitude() }.average()
            )

            val previousAvgLocation = Point.fromLngLat(
                segmentStart.map { it.coordinate.longitude() }.average(),
                segmentStart.map { it.coordinate.latitude() }.average()
            )

            // Distance between the two centroids divided by the time gap, so 50 m over 10 s gives
            // 5 m/s.
            val distance = TurfMeasurement.distance(lastAvgLocation, previousAvgLocation, "meters")
            return distance / segmentTimeInterval
        }

    /**
     * Heading in degrees, or -1 when no source is available. When shouldUseLocationHeading is
     * true, it comes from gameRotation alone. Otherwise, with a location known, it is the
     * rotationVector heading shifted by the calibration's gpsCourse minus its relativeHeading. If
     * either the calibration or rotationVector is missing, the fix's bearing is used instead.
     */
    val heading: Double
        get() {
            var heading = -1.0

            if (shouldUseLocationHeading()) {
                if (gameRotation != null && hasRotationSensors) {
                    heading = getHeadingFromRotation(gameRotation!!)
                }
            } else {
                if (null != lastLocation) {
                    val locationHeading = if (null != lastLocationRotation && null != rotationVector) {
                        val calibrationOffset = lastLocationRotation!!.relativeHeading
                        val locationHeading = lastLocationRotation!!.gpsCourse

                        getHeadingFromRotation(rotationVector!!) + locationHeading - calibrationOffset
                    } else {
                        lastLocation!!.bearing.toDouble()
                    }
                    heading = locationHeading
                }
            }

            return heading
        }

    /**
     * Evaluated once at construction; requires both a magnetometer and a rotation-vector sensor.
     */
    private val hasRotationSensors: Boolean =
        sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null &&
            sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) != null

    /**
     * Chooses whether heading takes the gameRotation path. Returns false without the needed
     * sensors or when the device is tilted up or over. Returns true when no calibration exists or
     * when a flat device has twisted more than 45 degrees from it. Otherwise it returns true only
     * when the calibration's GPS course and magnetometer heading agree within 15 degrees.
     */
    fun shouldUseLocationHeading(): Boolean {
        if (!hasRotationSensors) {
            return false
        }

        if (null == lastLocationRotation) {
            return true
        }

        // Direction of the device's -z axis after rotation. Without rotationVector, the zero
        // vector passes neither tilt test and falls through to the final comparison.
        val orientation = if (rotationVector != null) {
            Vector3(0f, 0f, -1f).rotate(rotationVector!!)
        } else {
            Vector3(0f, 0f, 0f)
        }

        val isFlat = orientation.z < -0.9
        val isRotatedVertical = orientation.y > 0.8
        val isRotatedHorizontal = orientation.z > 0.8

        if (isRotatedVertical || isRotatedHorizontal) {
            return false
        }

        // A flat device turned far away from its calibrated direction keeps using the sensors
        if (rotationVector != null && isFlat) {
            var zRelativeHeading = getRelativeHeadingOffset(rotationVector!!)

            if (abs(zRelativeHeading) > 45) {
                return true
            }
        }

        val locationHeading = lastLocationRotation!!.gpsCourse
        val magnetometerHeading = lastLocationRotation!!.magnetometerHeading

        // Convert to -180 to 180 range
        val relativeHeading = ((locationHeading - magnetometerHeading + 180) % 360 + 360) % 360 - 180

        return !(abs(relativeHeading) > 15)
    }

    /**
     * Heading in degrees from a device quaternion. It starts from the twist about the -z axis,
     * signed by the negated z of its axis, then adds a roll correction for tilted postures and the
     * local magnetic declination. The sum is not wrapped, so it can fall outside 0 to 360.
     */
    fun getHeadingFromRotation(deviceRotation: Quaternion): Double {
        var heading: Double
        var bank = 0.0

        val forwardVector = Vector3(0f, 0f, -1f)

        // The swing-twist split separates the turn about the forward axis from the tilt of that
        // axis.
        val swingTwist = deviceRotation.multiply(
            forwardVector.toQuaternion(0f)
        ).swingTwistDecompose(forwardVector)

        val twistAxis = swingTwist.twist.toAxisAngle().axis
        val twistAngle = swingTwist.twist.toAxisAngle().theta

        // Converts radians to degrees; multiplying by the negated axis z carries the turn
        // direction into the sign.
        heading = twistAxis.z * -1f * (twistAngle * 180f / PI)

        val rotatedVector = forwardVector.rotate(deviceRotation)

        // deviceColumns means the rotated forward vector points mostly along +y;
        // isRotatedVertically means its y component exceeds 0.8 in either direction.
        val deviceColumns =
            rotatedVector.y > 0.5 && abs(rotatedVector.y) > abs(rotatedVector.x)
        val isRotatedVertically = abs(rotatedVector.y) > 0.8

        if (deviceColumns || isRotatedVertically) {
            // Correct by the roll around the device's x axis
            val rightVector = Vector3(1f, 0f, 0f)

            val bankRotation = deviceRotation.multiply(rightVector.toQuaternion(-90f))
            val bankAttitude = bankRotation.toEulerAngles()

            // Roll in degrees is added for deviceColumns and subtracted when only
            // isRotatedVertically holds.
            bank += (bankAttitude.roll * 180 / PI) * (if (deviceColumns) 1 else -1)
        } else {
            // Correct by the roll when the device is pitched beyond 60 degrees
            val upVector = Vector3(0f, 0f, 1f)

            val pitchRotation = deviceRotation.multiply(upVector.toQuaternion(-90f))
            val pitchAttitude = pitchRotation.toEulerAngles()
            // Pitch is negated on conversion to degrees; between -60 and 60 no correction is
            // applied.
            var pitch = (pitchAttitude.pitch * -180f * 1.0f) / PI
            val roll = (pitchAttitude.roll * 180.0f) / PI

            if (pitch > 60) {
                bank += roll
            } else if (pitch < -60) {
                bank -= roll
            }
        }

        heading += bank

        // Magnetic declination at the last known location
        val declination: Double
        // GeomagneticField needs a position, so without a fix the declination is taken as 0.
        if (null != lastLocation) {
            declination = GeomagneticField(
                lastLocation!!.latitude.toFloat(),
                lastLocation!!.longitude.toFloat(),
                lastLocation!!.altitude.toFloat(),
                System.currentTimeMillis()
            ).declination.toDouble()
        } else {
            declination = 0.0
        }

        heading += declination

        return heading
    }

    /**
     * Degrees the device has twisted about its -z axis since the calibration rotation. It is found
     * by multiplying deviceRotation by the normalized conjugate of relativeRotation, and is 0.0
     * without calibration. A twist angle of PI/2 gives 90, which shouldUseLocationHeading treats
     * as beyond 45.
     */
    fun getRelativeHeadingOffset(deviceRotation: Quaternion): Double {
        if (null != lastLocationRotation && null != lastLocationRotation!!.relativeRotation) {
            val relativeRotation = deviceRotation.multiply(
                lastLocationRotation!!.relativeRotation!!.conjugate().normalize()
            )

            val swingTwist = relativeRotation.swingTwistDecompose(Vector3(0f, 0f, -1f))
            var zRelativeHeading = swingTwist.twist.toAxisAngle().theta * 180f

            return zRelativeHeading / PI
        }

        return 0.0
    }

    /**
     * Registers this for both rotation sensors at normal delay; their events reach onSensorChanged
     * until stopSensors.
     */
    open fun startSensors() {
        sensorManager.registerListener(
            this,
            sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR),
            SensorManager.SENSOR_DELAY_NORMAL
        )
        sensorManager.registerListener(
            this,
            sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR),
            SensorManager.SENSOR_DELAY_NORMAL
        )
    }

    /**
     * Unregisters this from every sensor it was registered for.
     */
    open fun stopSensors() {
        sensorManager.unregisterListener(this)
    }

    /**
     * Opens a new segment only when there is none or the last one already has an endTime. An open
     * last segment is reused, and its startTime is moved to now. All queued events are stamped
     * with that startTime: a Track header event, a SegmentStart event, then battery level, battery
     * state and app state metadata.
     */
    fun startSegment() {
        segmentStarted = true

        if (track.trackPoints.lastOrNull() == null || track.trackPoints.last().endTime != null) {
            track.trackPoints.add(TrackSegment())
        }

        track.trackPoints.last().startTime = Date()

        track.updateStats()

        // Header-only copy: segments are not copied, so the Track event holds a fresh Track's
        // points plus these fields.
        val trackCopy = Track()
        trackCopy.uuid = track.uuid
        trackCopy.title = track.title
        trackCopy.activity = track.activity
        trackCopy.routeId = track.routeId
        trackCopy.place = track.place
        trackCopy.deviceMetadata = track.deviceMetadata
        trackCopy.isSaved = track.isSaved
        trackCopy.createdAt = track.createdAt
        trackCopy.updatedAt = track.updatedAt
        trackCopy.deletedAt = track.deletedAt
        trackCopy.userId = track.userId

        pendingEntries.add(
            DatabaseTemporaryTrackEvent(
                track.trackPoints.last().startTime!!.time,
                DatabaseTemporaryTrackEvent.TrackEventType.Track,
                trackJsonAdapter.toJson(trackCopy)
            )
        )

        pendingEntries.add(
            DatabaseTemporaryTrackEvent(
                track.trackPoints.last().startTime!!.time,
                DatabaseTemporaryTrackEvent.TrackEventType.SegmentStart,
                "{}"
            )
        )

        // Must follow the segment creation above, since trackMetadata writes into the last
        // segment.
        trackMetadata(createBatteryLevelMetadata())
        trackMetadata(createBatteryStateMetadata())
        trackMetadata(createAppStateMetadata())
    }

    /**
     * Requires at least one segment, because last() throws NoSuchElementException on an empty
     * list. Metadata goes into the segment being closed, before it closes. An existing endTime is
     * kept, so a repeated call queues another SegmentEnd with the first end time.
     */
    fun endSegment() {
        segmentStarted = false

        trackMetadata(createBatteryLevelMetadata())
        trackMetadata(createBatteryStateMetadata())
        trackMetadata(createAppStateMetadata())

        if (track.trackPoints.last().endTime == null) {
            track.trackPoints.last().endTime = Date()
        }

        track.updateStats()

        pendingEntries.add(
            DatabaseTemporaryTrackEvent(
                track.trackPoints.last().endTime!!.time,
                DatabaseTemporaryTrackEvent.TrackEventType.SegmentEnd,
                "{}"
            )
        )
    }

    /**
     * Stores metadata in the last segment and also queues it as an event stamped with the
     * metadata's own timestamp.
     */
    private fun trackMetadata(metadata: TrackMetadata) {
        track.trackPoints.last().metadata.add(metadata)

        pendingEntries.add(
            DatabaseTemporaryTrackEvent(
                metadata.timestamp.time,
                DatabaseTemporaryTrackEvent.TrackEventType.TrackMetadata,
                trackMetadataJsonAdapter.toJson(metadata)
            )
        )

    }

    /**
     * Also updates appState, which recordLocation compares to detect changes. The cast throws
     * ClassCastException if the application context is not a FootpathApplication.
     */
    private fun createAppStateMetadata(): TrackMetadata {
        // 1 = foreground, 2 = closed
        val appState = if ((context.applicationContext as FootpathApplication).isInForeground) {
            1
        } else {
            2
        }

        this.appState = appState

        return TrackMetadata(Date(), ContextEventType.AppState, appState)
    }

    /**
     * Charge fraction scaled to thousandths, truncated and clamped at 0: 0.8735 becomes 873, and
     * any negative reading becomes 0. Also resets the 60 s timer checked in recordLocation.
     */
    private fun createBatteryLevelMetadata(): TrackMetadata {
        val level = 1000.times(max(batteryMonitor.getChargeFraction(), 0.0f)).toInt()
        lastBatteryUpdate = Date()
        return TrackMetadata(Date(), ContextEventType.BatteryLevel, level)
    }

    /**
     * Discharging takes precedence when several checks report true.
     */
    private fun createBatteryStateMetadata(): TrackMetadata {
        // 1 = unplugged, 2 = charging or full, 0 = unknown
        val batteryState = when {
            batteryMonitor.isDischarging() -> {
                1
            }

            batteryMonitor.isCharging() || batteryMonitor.isFull() -> {
                2
            }

            else -> {
                0
            }
        }

        this.batteryState = batteryState

        return TrackMetadata(Date(), ContextEventType.BatteryState, batteryState)
    }

    /**
     * Ignored unless a segment is started. Fixes with an accuracy of at most 300 m become track
     * points; Location.getAccuracy returns 0 when no accuracy is known, so such fixes pass too.
     * Whatever the accuracy, the battery, app-state and split checks still run.
     */
    fun recordLocation(location: Location, relativeAltitude: Double) {
        if (!isSegmentStarted) {
            return
        }

        // Filter out low-accuracy points
        if (location.accuracy <= 300) {
            val trackPoint = TrackPoint(
                Date(location.time),
                coordinate = Point.fromLngLat(
                    location.longitude,
                    location.latitude
                )
            )

            if (location.hasAltitude()) {
                trackPoint.elevation = location.altitude
            }

            if (location.hasSpeed()) {
                trackPoint.speed = location.speed.toDouble()
            }

            if (location.hasBearing()) {
                trackPoint.course = location.bearing.toDouble()
            }

            if (location.hasAccuracy()) {
                trackPoint.horizontalAccuracy = location.accuracy.toDouble()
            }

            // verticalAccuracyMeters exists only from API 26.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (location.hasVerticalAccuracy()) {
                    trackPoint.verticalAccuracy =
                        location.verticalAccuracyMeters.toDouble()
                }
            }

            trackPoint.relativeAltitude = relativeAltitude

            track.addPoint(trackPoint)

            pendingEntries.add(
                DatabaseTemporaryTrackEvent(
                    trackPoint.timestamp.time,
                    DatabaseTemporaryTrackEvent.TrackEventType.TrackPoint, trackPointJsonAdapter.toJson(
                        trackPoint
                    )
                )
            )
        }

        // Counts from the last level snapshot, including those taken by startSegment and
        // endSegment.
        if (Date().secondsSince(lastBatteryUpdate) > 60) {
            Timber.d("Updating battery level ${batteryMonitor.getChargeFraction()} charging:${batteryMonitor.isCharging()} full:${batteryMonitor.isFull()}")

            trackMetadata(createBatteryLevelMetadata())
        }

        // The old value is captured before the helper overwrites batteryState; the new metadata is
        // queued only on a change.
        val oldBatteryState = batteryState
        val batteryStateMetadata = createBatteryStateMetadata()

        if (oldBatteryState != batteryStateMetadata.value) {
            Timber.d("Updating battery state: ${batteryStateMetadata.value}")

            trackMetadata(batteryStateMetadata)
        }

        // Same pattern: createAppStateMetadata overwrites appState, so the comparison below reads
        // the fresh field.
        val oldAppState = appState
        val appStateMetadata = createAppStateMetadata()

        if (oldAppState != appState) {
            Timber.d("Updating app state: ${appStateMetadata.value}")

            trackMetadata(appStateMetadata)
        }

        val distance = track.stats.distance

        // Splits are reported every 1 unit of the user's distance unit.
        val distanceSnapshotRate = 1

        val unit: DistanceUnit
        val unitConversionFactor: Double
        // Ordinal 0 means kilometres and 1 means miles; any other ordinal returns here, so no
        // split is reported.
        when (com.pelnerix.footpath.utils.DistanceUnit.getCurrentUnits(context).ordinal) {
            0 -> {
                unit = DistanceUnit.Kilometer
                unitConversionFactor = 1000.0
            }

            1 -> {
                unit = DistanceUnit.Mile
                unitConversionFactor = 1609.344
            }

            else -> return
        }

        // Divides by metres per unit: 2150 with kilometres gives 2.15.
        val distanceValue = distance / unitConversionFactor

        // The comparison is strict: with announcedDistance 1, 2.15 > 2 reports a split, but
        // exactly 2.0 waits. announcedDistance rises by only 1 per call, so a jump of several
        // units is reported over several fixes.
        if (distanceValue > announcedDistance + distanceSnapshotRate) {
            val splits = track.splits(unit, distanceSnapshotRate.toDouble(), false)

            // Only the last completed split is reported.
            splits.lastOrNull()?.let {
                listener?.onIntervalCompleted(it)
            }

            announcedDistance += distanceSnapshotRate
        }
    }

    /**
     * Turns each rotation event into a Quaternion, passing the array in the order
     * getQuaternionFromVector fills it, w first. TYPE_ROTATION_VECTOR writes gameRotation and
     * TYPE_GAME_ROTATION_VECTOR writes rotationVector; null events and other types change nothing.
     */
    override fun onSensorChanged(event: SensorEvent?) {
        if (event?.sensor?.type == Sensor.TYPE_ROTATION_VECTOR) {
            val rotationVector = FloatArray(4)

            SensorManager.getQuaternionFromVector(rotationVector, event.values)

            gameRotation =
                Quaternion(rotationVector[0], rotationVector[1], rotationVector[2], rotationVector[3])

            val estimatedAccuracy = event.values[4]

            when {
                estimatedAccuracy < -1 -> {
                }

                estimatedAccuracy == -1f -> {
                }
            }
        }

        if (event?.sensor?.type == Sensor.TYPE_GAME_ROTATION_VECTOR) {
            val rotationVector = FloatArray(4)

            SensorManager.getQuaternionFromVector(rotationVector, event.values)

            this.rotationVector =
                Quaternion(rotationVector[0], rotationVector[1], rotationVector[2], rotationVector[3])
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    /**
     * Both callbacks run synchronously, inside the lastLocation setter and inside recordLocation.
     */
    open interface TrackingListener {
        fun onLocationChanged(location: Location?)
        fun onIntervalCompleted(split: TrackSplit)
    }
}
