/*
 * Drives TrackerActivity the way a person reaches it, from the track list's new-track row or a
 * route's cue sheet in MainActivity, then through its buttons to what is stored and shown
 * afterwards. Every test shares one setup: a MockWebServer that answers only the guidance path
 * with the JSON held in trip, a new TrackManager singleton, a TrackerService whose binder
 * Robolectric returns from bindService, and a started MainActivity. feed injects fixes through the
 * shadowed LocationManager, ten seconds apart. startTracker keeps the intent MainActivity
 * launched, so the tracker's result can later be handed back under it. tearDown stops playback,
 * clears the Elite status and shuts the server down.
 */
package com.pelnerix.footpath.guidance

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import com.mapbox.geojson.Point
import com.mapbox.geojson.utils.PolylineUtils
import com.pelnerix.footpath.MainActivity
import com.pelnerix.footpath.R
import com.pelnerix.footpath.api.PointAdapter
import com.pelnerix.footpath.api.RoutingService
import com.pelnerix.footpath.api.jsonAdapter
import com.pelnerix.footpath.api.loadRawSegments
import com.pelnerix.footpath.auth.AuthManager
import com.pelnerix.footpath.database.TrackRepository
import com.pelnerix.footpath.guidance.tracking.TrackerService
import com.pelnerix.footpath.models.ActivityType
import com.pelnerix.footpath.models.Banner
import com.pelnerix.footpath.models.EliteStatus
import com.pelnerix.footpath.models.Leg
import com.pelnerix.footpath.models.Maneuver
import com.pelnerix.footpath.models.Route
import com.pelnerix.footpath.models.Track
import com.pelnerix.footpath.models.Trip
import com.pelnerix.footpath.store.PurchaseManager
import com.pelnerix.footpath.sync.SyncManagerTest
import com.pelnerix.footpath.sync.TestStart
import com.pelnerix.footpath.tracks.TracksTab
import com.squareup.moshi.Moshi
import java.util.Date
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The tracker screen, opened and driven as a person does, from the app's own rows and buttons. */
@RunWith(RobolectricTestRunner::class)
class TrackerActivityTest {
    private val server = MockWebServer()
    /**
     * The JSON body served for guidance requests; it stays empty unless a test encodes a Trip into
     * it.
     */
    private var trip = ""
    private lateinit var app: Application
    private lateinit var main: MainActivity
    /**
     * Counts feed calls, so that each fix's wall-clock time and its elapsed-realtime both move
     * forward by ten seconds.
     */
    private var elapsed = 0L
    /**
     * The intent MainActivity started, kept so that receiveResult can return the tracker's result
     * for that same request.
     */
    private lateinit var started: Intent
    /**
     * Kept so a test can recreate the same tracker activity.
     */
    private lateinit var trackerRun: ActivityController<TrackerActivity>

    @Before
    fun setUp() {
        server.dispatcher = object : Dispatcher() {
            // Any path other than the guidance endpoint gets a 404, so only that call receives the
            // trip JSON.
            override fun dispatch(request: RecordedRequest) =
                if (request.path == "/v2/routing/guidance") MockResponse().setBody(trip) else MockResponse().setResponseCode(404)
        }
        server.start()
        TestStart.backend(server)
        // Sets RoutingService's static sharedInstance field to null by reflection, so an instance
        // left by an earlier test is not reused once the backend points at this server.
        RoutingService::class.java.getDeclaredField("sharedInstance").apply { isAccessible = true }.set(null, null)
        app = TestStart.singletons()
        // Fine location is granted before the TrackManager and the activities are made, since
        // every fix arrives through the platform LocationManager.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // A registered user, as the "new track" row checks.
        AuthManager.instance.preferences.edit().putString("authToken", SyncManagerTest.TOKEN).putString("email", "w@example.com").commit()
        // A new TrackManager replaces the singleton, so state from an earlier test's recording
        // does not carry over.
        TrackManager.setInstance(TrackManager(app))
        // The new manager's start-up restore reads the temporary store on IO; this pause lets it
        // end before the tracker starts recording.
        Thread.sleep(300)
        // The activity binds TrackerService; Robolectric hands it this service's binder.
        val service = Robolectric.setupService(TrackerService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, TrackerService::class.java), service.onBind(null))
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestStart.idleUntil { true }
    }

    @After
    fun tearDown() {
        TrackManager.getInstance()!!.stopPlayback()
        // One test sets an Elite status; clearing it means later tests start without it.
        PurchaseManager.requireInstance().eliteStatus = null
        server.shutdown()
        // Detaches the app's backend from the server that has just been shut down.
        TestStart.backend(null)
    }

    /** A GPS fix [m] metres north of the origin, ten seconds after the last. */
    private fun feed(m: Int) {
        val location = Location(LocationManager.GPS_PROVIDER).also {
            // Dividing metres by 111 195 gives degrees of latitude along the prime meridian, so
            // feed(60) puts a fix about 60 m north of feed(0).
            it.latitude = m / 111_195.0; it.accuracy = 5f; it.bearing = 0f
            // Both clocks step by 10 s per call: the third call gets a time of now + 30 000 ms and
            // an elapsedRealtimeNanos of 30 000 000 000.
            it.time = Date().time + 10_000 * ++elapsed; it.elapsedRealtimeNanos = 10_000_000_000 * elapsed
        }
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(location)
        TestStart.idleUntil { true }
    }

    private fun click(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        TestStart.idleUntil { true }
    }

    /** Taps the row of [type] in the shown activity type picker under [root]. */
    private fun pick(root: View, type: ActivityType) {
        // Only the rows the RecyclerView currently holds as children are searched, so the wanted
        // type must already be laid out in the picker.
        val list = root.findViewById<RecyclerView>(R.id.activity_type_recyclerview)
        val label = root.context.getString(type.labelRes!!)
        (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.list_title)?.text == label }.performClick()
        TestStart.idleUntil { true }
    }

    /** Starts the tracker from the track list's "new track" row and presses start. */
    private fun openTracker(): TrackerActivity {
        // Selecting the tracks item switches MainActivity to the track list host.
        main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.trackListFragment
        TestStart.idleUntil { true }
        val list = main.findViewById<View>(R.id.tracks_nav_host_fragment).findViewById<RecyclerView>(R.id.trackList_recyclerView)
        // Row 0 is taken as the new-track row; findViewHolderForAdapterPosition returns null if
        // that row is not laid out, which fails the test here.
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        return startTracker()
    }

    /**
     * Reads the activity MainActivity asked to start for a result and checks that it is the
     * tracker. It then builds the tracker from that exact intent, so whatever extras MainActivity
     * set reach it. Pressing start means every caller begins with a recording running.
     */
    private fun startTracker(): TrackerActivity {
        started = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(TrackerActivity::class.java.name, started.component!!.className)
        trackerRun = Robolectric.buildActivity(TrackerActivity::class.java, started).setup()
        val tracker = trackerRun.get()
        TestStart.idleUntil { true }
        click(tracker, R.id.tracker_button_start)
        return tracker
    }

    @Test
    fun stopUnder100MetresDiscardsTheTrack() {
        val tracker = openTracker()
        // Two fixes 60 m apart leave the track under the 100 m the test name refers to.
        feed(0); feed(60)
        click(tracker, R.id.tracker_button_pause)
        // With only 60 m recorded, stopping is expected to finish the activity without the save
        // form, return the manager to NotStarted and store nothing.
        click(tracker, R.id.tracker_button_stop)

        assertTrue(tracker.isFinishing)
        assertEquals(null, tracker.supportFragmentManager.findFragmentByTag("edit_route_dialog"))
        assertEquals(GuidanceState.NotStarted, TrackManager.getInstance()!!.state)
        assertEquals(0.0, TrackManager.getInstance()!!.tracker!!.track.stats.distance, 0.0)
        assertTrue(runBlocking { TrackRepository.instance!!.unsyncedTracks() }.isEmpty())
    }

    @Test
    fun stopOver100MetresSavesTheTrackThatTheListThenShows() {
        val tracker = openTracker()
        feed(0); feed(60)
        click(tracker, R.id.tracker_button_pause)
        feed(90)
        click(tracker, R.id.tracker_button_resume)
        // The segments are 0 and 60 m before the pause, then 120 and 180 m after resume; the 90 m
        // fix comes while paused. That gives two segments of two points each and 60 + 60 = 120 m,
        // while the 60 to 120 m gap counts for nothing.
        feed(120); feed(180)
        click(tracker, R.id.tracker_button_stop)
        val form = (tracker.supportFragmentManager.findFragmentByTag("edit_route_dialog") as DialogFragment).requireView()
        // The activity button opens the type picker inside the form; after Cycling is picked, the
        // same button shows Cycling's label.
        form.findViewById<View>(R.id.save_route_button_activity).performClick()
        TestStart.idleUntil { true }
        pick(form, ActivityType.Cycling)
        assertEquals(tracker.getString(ActivityType.Cycling.labelRes!!), form.findViewById<Button?>(R.id.save_route_button_activity)?.text?.toString())
        form.findViewById<EditText>(R.id.save_route_edit_title).setText("Morning walk")
        form.findViewById<Button>(R.id.save_route_save_button).performClick()
        // Saving finishes the tracker, so waiting for isFinishing ensures the result has been set
        // before it is read.
        TestStart.idleUntil { tracker.isFinishing }

        assertEquals(Activity.RESULT_OK, shadowOf(tracker).resultCode)
        val result = shadowOf(tracker).resultIntent
        assertEquals("Morning walk", Track.jsonAdapter.fromJson(result.getStringExtra("track")!!)!!.title)
        assertEquals(ActivityType.Cycling, Track.jsonAdapter.fromJson(result.getStringExtra("track")!!)!!.activity)
        // Stored with its stats, for the next sync to upload: the fix that came while paused belongs
        // to no segment, and the gap adds no distance.
        val saved = runBlocking { TrackRepository.instance!!.unsyncedTracks() }.single()
        assertEquals(listOf(2, 2), saved.loadRawSegments(app).map { it.points.size })
        assertEquals(120.0, saved.stats.distance, 1.0)
        // Handed back as Android does, under the request code MainActivity used: it shows the track.
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, result)
        // The returned track opens its details in MainActivity; pressing back then leads to the
        // track list, where the new title must show.
        TestStart.idleUntil { main.findViewById<TextView>(R.id.track_details_title)?.text?.toString() == "Morning walk" }
        main.onBackPressed()
        TestStart.idleUntil { "Morning walk" in TracksTab.shown(main) }
    }

    @Test
    fun theSaveFormShowsAgainWhenTheTrackerIsRecreated() {
        val tracker = openTracker()
        // 120 m is recorded, which is over the 100 m limit, so stopping opens the save form.
        feed(0); feed(60); feed(120)
        click(tracker, R.id.tracker_button_stop)
        // Recreating destroys and rebuilds the activity; the form is then looked up on the new
        // instance's fragment manager.
        val recreated = trackerRun.recreate().get()
        TestStart.idleUntil { true }
        val form = (recreated.supportFragmentManager.findFragmentByTag("edit_route_dialog") as DialogFragment).requireView()
        assertTrue(form.findViewById<EditText>(R.id.save_route_edit_title).isShown)
    }

    @Test
    fun controlsLockMuteToggleTheMapPickTheActivityAndDismiss() {
        val tracker = openTracker()
        val curtain = tracker.findViewById<View>(R.id.tracker_lock_curtain_container)
        // Lock toggles the curtain, which the first press shows and the second hides; the map
        // button below toggles map_fragment the same way.
        click(tracker, R.id.tracker_button_lock)
        assertEquals(View.VISIBLE, curtain.visibility)
        click(tracker, R.id.tracker_button_lock)
        assertEquals(View.GONE, curtain.visibility)
        click(tracker, R.id.tracker_button_mute)
        assertTrue(TrackManager.getInstance()!!.muted)
        click(tracker, R.id.tracker_button_map)
        assertTrue(tracker.supportFragmentManager.findFragmentByTag("map_fragment")!!.isVisible)
        click(tracker, R.id.tracker_button_map)
        assertTrue(tracker.supportFragmentManager.findFragmentByTag("map_fragment")!!.isHidden)

        click(tracker, R.id.tracker_button_activity)
        // The activity picker opens as its own dialog fragment, and picking Walking there changes
        // the activity of the track being recorded.
        pick((tracker.supportFragmentManager.findFragmentByTag("select_activity_dialog") as DialogFragment).requireView(), ActivityType.Walking)
        assertEquals(ActivityType.Walking, TrackManager.getInstance()!!.tracker!!.track.activity)
        click(tracker, R.id.tracker_button_dismiss)
        assertTrue(tracker.isFinishing)
    }

    @Test
    fun navigationFromTheCueSheetShowsAndSpeaksTheNextManeuver() {
        // North for 334 m on Elm Street, then right onto Oak Street.
        fun maneuver(index: Int, time: Double, modifier: String, text: String) = Maneuver().apply {
            timestamp = time; maneuverType = "turn"; maneuverModifier = modifier; instruction = text
            banner = Banner(null, null, text, null); weight = 3f
            shape = Maneuver.Shape(index, index, 0f, 0f, 0f, null)
        }
        val points = listOf(Point.fromLngLat(0.0, 0.0), Point.fromLngLat(0.0, 0.003), Point.fromLngLat(0.003, 0.003))
        // The Trip is encoded with a Moshi that has PointAdapter, and the leg's three points go in
        // as a precision-5 polyline; the result becomes the body the server returns for guidance.
        trip = Moshi.Builder().add(PointAdapter()).build().adapter(Trip::class.java).toJson(Trip().apply {
            legs = listOf(Leg().apply {
                shape = PolylineUtils.encode(points, 5)
                maneuvers = listOf(
                    maneuver(0, 0.0, "straight", "Head north on Elm Street"),
                    maneuver(1, 240.0, "right", "Turn right onto Oak Street"),
                    maneuver(2, 480.0, "straight", "You have arrived"))
            })
        })
        // The tier is Elite: the test's own call, as a paid account's status would set it.
        PurchaseManager.requireInstance().eliteStatus = EliteStatus(null, null, false, false, null,
            Date(Date().time + 86_400_000), false, null, false, emptySet(), emptySet(), emptyList())
        // Opens the route details directly with the same three points. Tab 1 holds the cue sheet,
        // and the test waits for its navigate button to become visible.
        main.showRouteDetail(Route().apply { name = "Elm and Oak"; coordinates = points })
        TestStart.idleUntil { true }
        main.findViewById<TabLayout>(R.id.route_details_tabs).run { selectTab(getTabAt(1)) }
        val navigate = main.findViewById<View>(R.id.cue_sheet_navigate_button)
        TestStart.idleUntil { navigate.visibility == View.VISIBLE }
        navigate.performClick()

        // Navigate starts the tracker for a result, as the new-track row does, so startTracker is
        // reused here.
        val tracker = startTracker()
        // The turn is 0.003° north of the start, about 334 m away, so at 10 m and 60 m only the
        // first maneuver has been spoken, while the screen already shows the turn as the upcoming
        // maneuver.
        feed(10); feed(60)
        assertEquals(listOf("Head north on Elm Street"), shadowOf(TrackManager.getInstance()!!.speechEngine).spokenTextList)
        val guidancePage = tracker.findViewById<View>(R.id.tracker_guidance_current_maneuver_container)
        assertEquals(View.VISIBLE, guidancePage.visibility)
        assertEquals("Head north on Elm Street",
            tracker.findViewById<TextView>(R.id.tracker_guidance_current_maneuver_title).text.toString())
        // The next maneuver, with its distance.
        assertEquals("Turn right onto Oak Street",
            tracker.findViewById<TextView>(R.id.tracker_guidance_upcoming_maneuver_title).text.toString())
    }
}
