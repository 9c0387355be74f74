package com.pelnerix.footpath.guidance

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import com.mapbox.geojson.Point
import com.mapbox.turf.TurfMeasurement
import com.pelnerix.footpath.FootpathApplication
import com.pelnerix.footpath.database.TemporaryTrackRepository
import com.pelnerix.footpath.models.Banner
import com.pelnerix.footpath.models.Leg
import com.pelnerix.footpath.models.Maneuver
import com.pelnerix.footpath.models.Trip
import com.pelnerix.footpath.sync.TestStart
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Locations reach the TrackManager as on a device: through the platform LocationManager. */
@RunWith(RobolectricTestRunner::class)
@Config(application = FootpathApplication::class)
class TrackManagerTest {
    private lateinit var app: Application
    private lateinit var manager: TrackManager
    private var elapsed = 0L

    @Before
    fun setUp() {
        app = TestStart.singletons()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        runBlocking { TemporaryTrackRepository.instance!!.getTemporaryTrack() }
        manager = TrackManager(app).also { TrackManager.setInstance(it) }
        // Its start-up restore reads the (empty) temporary store on IO: let it end before a recording starts.
        Thread.sleep(300)
    }

    @After
    fun tearDown() = manager.stopPlayback()

    /** A GPS fix heading north at [lat] on the prime meridian, handed to the location feed. */
    private fun feed(lat: Double, time: Long = Date().time) {
        val location = Location(LocationManager.GPS_PROVIDER).also {
            it.latitude = lat; it.accuracy = 5f; it.bearing = 0f
            // The feed passes one fix a second at most.
            it.time = time; it.elapsedRealtimeNanos = 2_000_000_000 * ++elapsed
        }
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(location)
        TestStart.idleUntil { true }
    }

    private fun meters(a: Double, b: Double) = TurfMeasurement.distance(Point.fromLngLat(0.0, a), Point.fromLngLat(0.0, b), "meters")

    @Test
    fun interruptedRecordingIsRestored() {
        manager.start()
        val t = Date().time + 1000
        feed(0.000, t)
        feed(0.001, t + 10_000)
        feed(0.002, t + 20_000)
        TestStart.idleUntil {
            runBlocking { TemporaryTrackRepository.instance!!.getTemporaryTrack() }?.trackPoints?.single()?.points?.size == 3
        }

        // The process ends; at the next start a new TrackManager reads the stored entries back.
        val restarted = TrackManager(app)
        TestStart.idleUntil { restarted.state == GuidanceState.Paused }
        val track = restarted.tracker!!.track
        assertEquals(listOf(listOf(0.000, 0.001, 0.002)),
            track.trackPoints.map { segment -> segment.points.map { it.coordinate.latitude() } })
        assertEquals(meters(0.000, 0.002), track.stats.distance, 0.5)
        assertEquals(20.0, track.trackPoints[0].endTime!!.time / 1000.0 - t / 1000.0, 0.001)
    }

    @Test
    fun turnIsAnnouncedWhenNear() {
        // North for 334 m on Elm Street, then right onto Oak Street.
        fun maneuver(index: Int, time: Double, modifier: String, text: String) = Maneuver().apply {
            timestamp = time; maneuverType = "turn"; maneuverModifier = modifier; instruction = text
            banner = Banner(null, null, text, null); weight = 3f
            shape = Maneuver.Shape(index, index, 0f, 0f, 0f, null)
        }
        manager.trip = Trip().apply {
            legs = listOf(Leg().apply {
                points = listOf(Point.fromLngLat(0.0, 0.0), Point.fromLngLat(0.0, 0.003), Point.fromLngLat(0.003, 0.003))
                maneuvers = listOf(
                    maneuver(0, 0.0, "straight", "Head north on Elm Street"),
                    maneuver(1, 240.0, "right", "Turn right onto Oak Street"),
                    maneuver(2, 480.0, "straight", "You have arrived"))
            })
        }
        manager.start()
        val t = Date().time + 1000
        // Every 50 m at 1.4 m/s, up to 24 m before the turn.
        listOf(10, 60, 110, 160, 210, 260, 310).forEachIndexed { i, m -> feed(m / 111_195.0, t + i * 36_000L) }

        assertEquals(listOf("Head north on Elm Street", "Turn right onto Oak Street"),
            shadowOf(manager.speechEngine).spokenTextList)
    }
}
