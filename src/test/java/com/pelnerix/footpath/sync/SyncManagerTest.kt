/*
 * Runs the sync against a scripted MockWebServer backend and checks what goes up, what comes down
 * and what the app stores. Each test hands a Dispatcher to signIn, which starts the server, points
 * TestStart at it, builds the app's singletons, initializes SyncManager and logs in; that login
 * starts a sync. Dispatchers run on the server's threads and record each request in received. The
 * track tests also keep uploaded tracks in a map that later syncs send back down. Tests read both
 * while polling with TestStart.idleUntil and awaitSync.
 */
package com.pelnerix.footpath.sync

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import com.amplitude.api.Amplitude
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.pelnerix.footpath.MainActivity
import com.pelnerix.footpath.R
import com.pelnerix.footpath.auth.AuthManager
import com.pelnerix.footpath.database.AppDatabaseHolder
import com.pelnerix.footpath.database.ListRepository
import com.pelnerix.footpath.database.RouteRepository
import com.pelnerix.footpath.database.TrackRepository
import com.pelnerix.footpath.guidance.TrackManager
import com.pelnerix.footpath.models.Route
import com.pelnerix.footpath.models.TrackSegment
import com.pelnerix.footpath.tracks.TracksTab
import com.pelnerix.footpath.tracks.parse
import java.io.File
import java.util.Calendar.MAY
import java.util.Date
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.runBlocking
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SyncManagerTest {
    /**
     * JUnit makes a new instance per test, so each test gets its own server, log and track map.
     */
    private val server = MockWebServer()
    /** "METHOD path body" of each request the backend received. */
    private val received = mutableListOf<String>()

    private fun json(body: String) = MockResponse().setHeader("Content-Type", "application/json").setBody(body)

    @After
    fun tearDown() {
        // Clears TestStart's backend after the server stops, so no later test reaches it.
        server.shutdown()
        TestStart.backend(null)
    }

    @Test
    fun signingInBringsDownEveryPageOfLists() {
        signIn(object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path!!
                return when {
                    path == "/v2/authenticate" -> json("""{"token":"$TOKEN","firebase":"f"}""")
                    // Query strings are cut before comparing, so "/v2/lists?page_token=p2" matches
                    // here; this branch must come before the plain lists branch, which would
                    // otherwise catch the second page too.
                    path.substringBefore('?') == "/v2/lists" && "page_token=p2" in path ->
                        json("""{"results":[{"id":"list-2","title":"Coast"}],"nextSyncToken":"s9"}""")
                    // The first page names p2 as its next page and carries no sync token, so the
                    // test passes only if the sync asks for page p2.
                    path.substringBefore('?') == "/v2/lists" ->
                        json("""{"results":[{"id":"list-1","title":"Hills","colors":[{"id":"c1","color":"green","title":"Done"}]}],"nextPageToken":"p2"}""")
                    else -> json("""{"results":[],"nextSyncToken":"s1"}""")
                }.also { synchronized(received) { received.add("${request.method} $path") } }
            }
        })
        // Signing in starts the sync.
        TestStart.idleUntil {
            // Waits for both, since list-2 can be stored while the sync is still running.
            !SyncManager.instance!!.syncing && runBlocking { ListRepository.instance!!.hasList("list-2") }
        }

        assertTrue(runBlocking { ListRepository.instance!!.hasList("list-1") })
        // The list's colours are stored under its id.
        val db = AppDatabaseHolder.instance!!.database.openHelper.readableDatabase
        // The cursor must have a row, or getString throws and the test fails.
        assertEquals("list-1", db.query("SELECT listId FROM list_colors WHERE id = 'c1'").use { it.moveToFirst(); it.getString(0) })
    }

    @Test
    fun aListThatTheBackendRefusesIsReportedWithItsError() {
        signIn(object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when {
                request.path == "/v2/authenticate" -> json("""{"token":"$TOKEN","firebase":"f"}""")
                // Only creating a list is refused, with a 403 whose body carries the error text
                // the test looks for later.
                request.method == "POST" && request.path == "/v2/lists" -> json("""{"code":403,"error":"Too many lists"}""").setResponseCode(403)
                else -> json("""{"results":[],"nextSyncToken":"s1"}""")
            }
        })
        // The sign-in sync ends first, so the list saved next goes up in the sync started below.
        awaitSync()
        // Fully qualified so that it does not clash with Kotlin's List.
        runBlocking { ListRepository.instance!!.saveList(com.pelnerix.footpath.models.List().apply { name = "Hills"; locallyModifiedAt = Date() }) }
        SyncManager.instance!!.startSync()
        // Both services get the backend's error with the sync_error event.
        TestStart.idleUntil { synchronized(Amplitude.getInstance().events) {
            Amplitude.getInstance().events.any { it.first == "sync_error" && it.second?.optString("error") == "Too many lists" } } }
        // Checked once, after the Amplitude event is already there.
        assertTrue(synchronized(Firebase.analytics.events) {
            Firebase.analytics.events.any { it.first == "sync_error" && it.second?.getString("error") == "Too many lists" } })
    }

    @Test
    fun aTitleSavedWhileTheRouteGoesUpIsKeptAndGoesUpNext() {
        // Holds the route's upload unanswered until the rename is saved.
        val answer = CountDownLatch(1)
        signIn(object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val body = request.body.readUtf8()
                // Logged before the answer, unlike in the other dispatchers, so the wait below
                // ends while the upload is still held.
                synchronized(received) { received.add("${request.method} ${request.path} $body") }
                return when {
                    request.path == "/v2/authenticate" -> json("""{"token":"$TOKEN","firebase":"f"}""")
                    // The upload is answered only once the route has been renamed.
                    request.method == "POST" -> { answer.await(); json(body) }
                    request.method != "GET" -> json(body)
                    else -> json("""{"results":[],"nextSyncToken":"s1"}""")
                }
            }
        })
        val route = Route().apply { name = "Ridge loop"; locallyModifiedAt = Date() }
        runBlocking { RouteRepository.instance!!.saveRoute(route) }
        // The trailing space matches only the POST to /v2/routes itself.
        TestStart.idleUntil { received("POST /v2/routes ").isNotEmpty() }

        // Renamed in route details, saved as its view model saves it.
        val shown = runBlocking { RouteRepository.instance!!.getRoute(route.routeId) }!!
        // A new locallyModifiedAt marks the rename as a local change made after the upload began.
        runBlocking { RouteRepository.instance!!.saveRoute(shown.apply { name = "Ridge and lake"; locallyModifiedAt = Date() }) }
        answer.countDown()
        // Waits for the PATCH and for the sync to end before reading the route back.
        TestStart.idleUntil { received("PATCH /v2/routes/").isNotEmpty() && !SyncManager.instance!!.syncing }

        // The echo of the old body must not overwrite the newer local name, and the rename goes up
        // as exactly one PATCH.
        assertEquals("Ridge and lake", runBlocking { RouteRepository.instance!!.getRoute(route.routeId) }!!.name)
        assertTrue(received("PATCH /v2/routes/").single().contains("Ridge and lake"))
    }

    /** The backend's tracks by id: what each upload or update sent, with how many points its raw file held. */
    private val tracks = linkedMapOf<String, JSONObject>()

    private fun received(prefix: String) = synchronized(received) { received.filter { it.startsWith(prefix) } }

    /** A backend that keeps the tracks sent to it, accepting each, and sends them all down. */
    private fun startTrackBackend(): Application {
        fun accept(track: JSONObject): MockResponse {
            // put adds acceptedAt to the same object it returns, so the stored track and the
            // answer both carry it.
            synchronized(tracks) { tracks[track.getString("id")] = track.put("acceptedAt", "2026-05-02T00:00:00.000Z") }
            return json(track.toString())
        }
        return signIn(object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path!!
                // Logged once answered, so what a request stored is there when the test sees it.
                return when {
                    path == "/v2/authenticate" -> json("""{"token":"$TOKEN","firebase":"f"}""")
                    request.method == "POST" && path == "/v2/tracks" -> {
                        // The upload is multipart: the boundary is read from the Content-Type
                        // header, the first part is the track's JSON and the second is its raw
                        // points file.
                        val parts = MultipartReader(request.body, request.getHeader("Content-Type")!!.substringAfter("boundary="))
                        val track = JSONObject(parts.nextPart()!!.body.readUtf8())
                        // rawPoints sums the points of every parsed segment, so four recorded
                        // fixes give 4.
                        accept(track.put("rawPoints", TrackSegment.parse(parts.nextPart()!!.body.readByteArray()).sumOf { it.points.size }))
                    }
                    // Any PATCH is taken as a track update and stored under the id in its body.
                    request.method == "PATCH" -> accept(JSONObject(request.body.readUtf8()))
                    // Every other tracks request gets the whole map back as one page with a sync
                    // token.
                    path.startsWith("/v2/tracks") ->
                        json(synchronized(tracks) { JSONObject().put("results", JSONArray(tracks.values)).put("nextSyncToken", "s1").toString() })
                    else -> json("""{"results":[],"nextSyncToken":"s1"}""")
                }.also { synchronized(received) { received.add("${request.method} $path") } }
            }
        })
    }

    /** Starts the backend with [answers] and signs in, which starts the sync. */
    private fun signIn(answers: Dispatcher): Application {
        server.dispatcher = answers
        server.start()
        TestStart.backend(server)
        val app = TestStart.singletons()
        SyncManager.initialize(app)
        // login must return null; otherwise the test stops here.
        assertEquals(null, runBlocking { AuthManager.instance.login("walker@example.com", "secret") })
        return app
    }

    private fun awaitSync() = TestStart.idleUntil { Thread.sleep(20); !SyncManager.instance!!.syncing }

    @Test
    fun recordedThenImportedTracksGoUpWithTheirPointsAndComeDownOnAFreshInstall() {
        val app = startTrackBackend()
        awaitSync()
        // A walk of four GPS fixes, recorded and saved.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val recorder = TrackManager(app).also { TrackManager.setInstance(it) }
        Thread.sleep(300)
        recorder.start()
        val start = Date().time
        // Four fixes, ten seconds apart, each stepping 0.0005° north, so the walk spans 0.0015° of
        // latitude: about 167 m, above the 50 m the final check needs.
        for (i in 0..3) {
            val fix = Location(LocationManager.GPS_PROVIDER).apply {
                latitude = i * 0.0005; accuracy = 5f; time = start + i * 10_000L; elapsedRealtimeNanos = (i + 1) * 10_000_000_000L
            }
            shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(fix)
            TestStart.idleUntil { true }
        }
        recorder.tracker!!.track.title = "Morning walk"
        recorder.saveTrack { }
        // Waits for the recorded track's upload before importing, so the two POSTs can be told
        // apart by count.
        TestStart.idleUntil { received("POST /v2/tracks").size == 1 }
        awaitSync()
        // Then a GPX file's track, imported as a track from Settings' picker.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val gpx = File(main.filesDir, "Lake.gpx").apply { writeText(GPX) }
        // Hands the activity the GPX file's URI as a picker result; the positive button of the
        // dialog that follows accepts the import.
        shadowOf(main).callOnActivityResult(10002, Activity.RESULT_OK, Intent().setData(Uri.fromFile(gpx)))
        TestStart.idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestStart.idleUntil { received("POST /v2/tracks").size == 2 }
        awaitSync()

        // Each went up once, new, with its raw points.
        assertEquals(emptyList<String>(), received("PATCH"))
        val sent = tracks.values.associate { it.getString("title") to it }
        // "Lake Walk" is the name in the GPX, and its three trkpt elements give 3 raw points.
        assertEquals(mapOf("Morning walk" to 4, "Lake Walk" to 3), sent.mapValues { it.value.getInt("rawPoints") })

        // A fresh install: nothing local, the same account signs in and both come down.
        runBlocking { AuthManager.instance.logout() }
        // Removes the tracks folder under the app's files as part of starting fresh.
        File(app.filesDir, "tracks").deleteRecursively()
        assertEquals(null, runBlocking { AuthManager.instance.login("walker@example.com", "secret") })
        val db = AppDatabaseHolder.instance!!.database.openHelper.readableDatabase
        // Reads each stored track's title, polylines and distance, sorted by title, into a list,
        // closing the cursor.
        fun stored() = db.query("SELECT title, polylines, distance FROM tracks ORDER BY title").use { c ->
            generateSequence { if (c.moveToNext()) Triple(c.getString(0), c.getString(1), c.getDouble(2)) else null }.toList()
        }
        TestStart.idleUntil { stored().size == 2 }
        for ((title, polylines, distance) in stored()) {
            // Each downloaded track must match the polylines and stats distance it was uploaded
            // with, with the distance within 0.001.
            assertEquals(title, sent.getValue(title).getString("polylines"), polylines)
            assertEquals(title, sent.getValue(title).getJSONObject("stats").getDouble("distance"), distance, 0.001)
            assertTrue(title, distance > 50)
        }
    }

    @Test
    fun aTrackDeletedOnAnInstallThatGotItFromTheBackendIsDeletedThere() {
        // Seeded before the backend starts, so the sign-in sync brings it down as if another
        // install had uploaded it.
        tracks["t-1"] = JSONObject("""{"id":"t-1","title":"Ridge walk","polylines":"_p~iF~ps|U_ulLnnqC",
            "startTimestamp":"2026-05-01T08:00:00.000Z","endTimestamp":"2026-05-01T09:00:00.000Z","acceptedAt":"2026-05-01T10:00:00.000Z"}""")
        startTrackBackend()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.trackListFragment
        TestStart.idleUntil { "Ridge walk" in TracksTab.shown(main) }
        awaitSync()

        // A long click starts the selection mode whose delete action runs next.
        TracksTab.row(main, "Ridge walk").performLongClick()
        main.actionMode!!.getMenu().performIdentifierAction(R.id.action_delete_tracks, 0)
        TestStart.idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        TestStart.idleUntil { received("PATCH /v2/tracks/t-1").isNotEmpty() }
        // isNull is also true for a missing key, so this needs the PATCH to have stored a
        // deletedAt value.
        assertFalse(tracks.getValue("t-1").isNull("deletedAt"))
    }

    @Test
    fun aTrackTheBackendNeverGotIsDeletedWithoutARequest() {
        startTrackBackend()
        awaitSync()
        // Counts sync passes by the GET requests for tracks.
        fun passes() = received("GET /v2/tracks").size
        val saved = passes()
        // Kept without its recorded points, so it can't go up.
        runBlocking { TrackRepository.instance!!.saveTrack(TracksTab.track("Lake loop", TracksTab.day(2026, MAY, 2)).apply { locallyModifiedAt = Date() }) }
        // One more pass after the save gives the track its chance to upload.
        TestStart.idleUntil { passes() > saved }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.trackListFragment
        TestStart.idleUntil { "Lake loop" in TracksTab.shown(main) }
        awaitSync()

        TracksTab.row(main, "Lake loop").performLongClick()
        main.actionMode!!.getMenu().performIdentifierAction(R.id.action_delete_tracks, 0)
        TestStart.idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        // Taken before the delete is confirmed, so the wait below needs a pass that ran after it.
        val deleted = passes()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestStart.idleUntil { passes() > deleted }
        awaitSync()

        // No PATCH to any path and no track upload reached the backend.
        assertEquals(emptyList<String>(), received("PATCH") + received("POST /v2/tracks"))
    }

    companion object {
        /**
         * Three timed points in one segment of a track named Lake Walk, which the import test
         * expects as its title and raw-point count.
         */
        const val GPX = """<gpx version="1.1" creator="test" xmlns="http://www.topografix.com/GPX/1/1"><trk><name>Lake Walk</name><trkseg>
<trkpt lat="46.1" lon="7.5"><time>2026-05-01T08:00:00Z</time></trkpt><trkpt lat="46.105" lon="7.505"><time>2026-05-01T08:05:00Z</time></trkpt>
<trkpt lat="46.11" lon="7.51"><time>2026-05-01T08:10:00Z</time></trkpt></trkseg></trk></gpx>"""


        /** A JWT whose "id" claim names the user. */
        const val TOKEN = "eyJhbGciOiJIUzI1NiIsInR5cCI6IkpXVCJ9.eyJpZCI6IndhbGtlci0xIn0.c2ln"
    }
}
