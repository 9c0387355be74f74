/*
 * Feeds fused location fixes into the track recorder and, while the user moves steadily with a
 * good fix, snapshots each qualifying fix together with the rotation vector, two sensor-derived
 * headings and the geographic bearing from the previous snapshot. The location callback runs on
 * the main looper, records every fix, then decides whether enough distance or a sharp turn
 * justifies a new snapshot, averaging the headings collected since the last one. A separate NMEA
 * listener reads GGA sentences and stores one field, which the callback then writes into each
 * fix's altitude. startSensors and stopSensors are paired through the isPaused flag, which makes
 * repeated calls do nothing.
 */
package com.pelnerix.footpath.guidance.tracking

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.os.Looper
import androidx.core.content.ContextCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.pelnerix.footpath.api.toPoint
import com.mapbox.turf.TurfConversion
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.tan
import timber.log.Timber

@SuppressLint("MissingPermission")
class LocationTracker(context: Context) : TrackRecorder(context) {
    /**
     * Updates arrive on the main looper; a null result is ignored entirely, so nothing is recorded
     * and lastLocation is not touched for it.
     */
    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult?) {
            result?.let {
                val location = result.lastLocation

                var altitude = 0.0
                // altitudeOffset stays 0.0 until a GGA field 9 has been parsed; until then the fix
                // keeps its reported altitude and 0.0 is passed as the second argument.
                if (altitudeOffset != 0.0) {
                    // Use the altitude from the last GGA sentence and pass the reported one along
                    altitude = location.altitude
                    location.altitude = altitudeOffset
                }
                recordLocation(location, altitude)

                // Only average locations while walking/running
                val currentRotation = rotationVector
                // 0.44 m/s is about 1.6 km/h, so drift while standing is excluded; fixes without a
                // bearing or with accuracy of 50 m or worse are also skipped, and the heading
                // history is left untouched for them.
                if (currentRotation != null &&
                    location.speed > 0.44 && location.hasBearing() && location.accuracy < 50) {
                    val locationBearing =
                        getHeadingFromRotation(currentRotation)

                    // Use current game rotation, or use currentRotation if game rotation not available
                    val latestRotation = gameRotation ?: currentRotation
                    val latestBearing = getHeadingFromRotation(latestRotation)
                    headingHistory.add(locationBearing)

                    // The first qualifying fix seeds the snapshot with itself, so its displacement
                    // below is zero and no new snapshot is made until the user has moved on.
                    if (lastLocationRotation == null) {
                        lastLocationRotation = LocationRotation(
                            location,
                            currentRotation,
                            latestBearing,
                            locationBearing,
                            locationBearing
                        )
                    }

                    val lastRotationLocation = lastLocationRotation!!.location
                    // distanceTo gives metres; the next check needs displacement above accuracy /
                    // tan(15°), about 3.73 × accuracy, e.g. more than 37.3 m for a 10 m accuracy.
                    val displacement = location.distanceTo(lastRotationLocation)

                    // Require a displacement that outweighs the location accuracy
                    val dipoleOmitted =
                        displacement > location.accuracy / tan(15 * Math.PI / 180)

                    val deltaAngle =
                        getRelativeHeadingOffset(currentRotation)
                    // A turn needs more than 10 m of travel and an offset beyond 80 degrees either
                    // way; on a turn the instantaneous bearing is used, because history from
                    // before the turn points in the old direction.
                    val turned = displacement > 10 && abs(deltaAngle) > 80

                    if (dipoleOmitted || turned) {
                        val locationRotationHeading = if (turned) {
                            locationBearing
                        } else {
                            // Circular mean: summing unit vectors avoids wrap-around, e.g.
                            // headings 350 and 10 give sums of about (1.97, 0) and a mean of 0
                            // degrees, where a plain average would give 180; the result lies in
                            // -180..180.
                            val meanHeadingHistoryX =
                                headingHistory
                                    .map { cos(it * Math.PI / 180) }.sum()
                            val meanHeadingHistoryY =
                                headingHistory
                                    .map { sin(it * Math.PI / 180) }.sum()

                            atan2(meanHeadingHistoryY, meanHeadingHistoryX) * 180 / Math.PI
                        }

                        val l1 = lastRotationLocation.toPoint()
                        val l2 = location.toPoint()

                        // Bearing from the last rotation location to the current one
                        val lon1Radians = TurfConversion.degreesToRadians(l1.longitude())
                        val lon2Radians = TurfConversion.degreesToRadians(l2.longitude())
                        val lat1Radians = TurfConversion.degreesToRadians(l1.latitude())
                        val lat2Radians = TurfConversion.degreesToRadians(l2.latitude())
                        val diffLon = lon2Radians - lon1Radians

                        // Initial great-circle bearing from the previous snapshot to this fix, in
                        // radians within -π..π; moving due north gives y = 0, x > 0 and 0 degrees,
                        // moving due east along the equator gives x = 0, y > 0 and 90 degrees.
                        val y = sin(diffLon) * cos(lat2Radians)
                        val x =
                            cos(lat1Radians) * sin(lat2Radians) -
                                sin(lat1Radians) * cos(lat2Radians) * cos(diffLon)

                        // Replaces the previous snapshot, so later displacement checks are
                        // measured from this fix.
                        lastLocationRotation = LocationRotation(
                            location,
                            currentRotation,
                            latestBearing,
                            locationRotationHeading,
                            TurfConversion.radiansToDegrees(atan2(y, x))
                        )
                        // History restarts with the current heading, so the next average covers
                        // only fixes since this snapshot.
                        headingHistory = mutableListOf(locationBearing)
                    }
                }

                // Stored for every non-null result, whether or not it passed the movement filter
                // above.
                this@LocationTracker.lastLocation = location
            }
        }
    }

    @SuppressLint("ServiceCast")
    override fun startSensors() {
        // Once sensors run isPaused is true, so a second start returns here; nothing starts while
        // a segment is started either.
        if (isPaused || isSegmentStarted) return

        // Without fine location nothing is requested and isPaused stays false, so a later call can
        // try again once the permission is granted.
        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            Timber.d("Missing required " +
                "location permissions")
            return
        }

        // Set before super.startSensors and the requests, so any later start call returns at the
        // guard above.
        isPaused = true

        Timber.d("Starting location updates")

        super.startSensors()

        // Interval and priority come from settings, which defaults to the high-accuracy policy.
        val locationRequest = LocationRequest().apply {
            setInterval(settings.updateIntervalInMillis)
            setPriority(settings.requestPriority)
        }

        fusedClient.requestLocationUpdates(
            locationRequest,
            locationCallback,
            Looper.getMainLooper()
        )

        // Listen for NMEA sentences to read the GGA altitude
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // addNmeaListener taking an OnNmeaMessageListener exists only from API 24, so on older
        // devices altitudeOffset stays 0.0 and reported altitudes are kept.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locationManager.addNmeaListener(nmeaForwarder, null)
        }
    }

    override fun stopSensors() {
        // Mirrors the start guard: only running sensors outside a started segment are stopped.
        if (isSegmentStarted) return
        if (!isPaused) return

        // Remove the listener previously added
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locationManager.removeNmeaListener(nmeaForwarder)
        }

        fusedClient.removeLocationUpdates(locationCallback)
        Timber.d("Stopping location updates")

        super.stopSensors()

        // Cleared last, so the tracker can be started again afterwards.
        isPaused = false
    }

    /**
     * Created on first use, which is the first startSensors call that passes the permission check.
     */
    private val fusedClient by lazy {
        FusedLocationProviderClient(context)
    }
    private var altitudeOffset = 0.0

    private var settings: UpdatePolicy = UpdatePolicy.HighAccuracy()

    private val nmeaListener: (String, Long) -> Unit = { message, timestamp ->
        handleNmeaSentence(
            message,
            timestamp
        )
    }

    // One instance, so that the listener that was added can be removed again
    private val nmeaForwarder by lazy { NmeaForwarder(nmeaListener) }

    /**
     * Splitting on commas keeps empty fields, so indices follow NMEA field positions; field 0
     * holds the talker and type, and endsWith matches GGA from any talker prefix.
     */
    private fun handleNmeaSentence(message: String, timestamp: Long) {
        val splitMessage = message.split(",")
        // GGA fix data
        if (splitMessage[0].uppercase().endsWith("GGA")) {
            val fixQuality = if (splitMessage.size > 6 && splitMessage[6].isNotBlank()) splitMessage[6].toInt() else null
            val satellites = if (splitMessage.size > 7 && splitMessage[7].isNotBlank()) splitMessage[7].toInt() else null
            val horizontalDilution = if (splitMessage.size > 8) splitMessage[8] else null
            val geoidalSeparation = if (splitMessage.size > 9 && splitMessage[9].isNotBlank()) splitMessage[9].toDouble().also { altitudeOffset = it } else null
            val ellipsoidSeparation = if (splitMessage.size > 11 && splitMessage[11].isNotBlank()) splitMessage[11].toDouble() else null
            val differentialLatency = if (splitMessage.size > 13) splitMessage[13] else null
            val differentialReferenceId = if (splitMessage.size > 14) splitMessage[14].split("\\*")[0] else null
        }
    }
}
