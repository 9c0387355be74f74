/*
 * Drives the route editor through the running app. Taps on the map add points, the next button's
 * popup menu saves or shares, and the save dialog stores the route. Each test starts the app on a
 * mock web server and signs in first, because saving asks for an account. The editor and map
 * getters look up the current fragment and view on each access, so they follow navigation, and
 * stored reads routes not yet synced. Where work completes asynchronously, the tests wait on
 * visible state through TestStart.idleUntil or Screens.idleUntil.
 */
package com.pelnerix.footpath.editor

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.maps.MapView
import com.pelnerix.footpath.MainActivity
import com.pelnerix.footpath.R
import com.pelnerix.footpath.auth.AuthManager
import com.pelnerix.footpath.database.RouteRepository
import com.pelnerix.footpath.database.TrackRepository
import com.pelnerix.footpath.lists.Screens
import com.pelnerix.footpath.routes.AppUnderTest
import com.pelnerix.footpath.routes.SaveRouteDialogFragment
import com.pelnerix.footpath.sync.TestStart
import com.pelnerix.footpath.tracks.TracksTab
import java.util.Calendar.MARCH
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowPopupMenu

@RunWith(RobolectricTestRunner::class)
class EditorTest {
  private val server = MockWebServer()
  private lateinit var activity: MainActivity
  /**
   * Casts the nav host's primary fragment, so it throws if the current destination is not the
   * editor.
   */
  private val editor get() = MainActivity.getNavHostFragment(activity)!!.childFragmentManager.primaryNavigationFragment as EditorFragment
  private val map get() = activity.findViewById<MapView>(R.id.editor_map)
  /**
   * Routes saved by the editor are read back from the repository's unsynced routes.
   */
  private val stored get() = runBlocking { RouteRepository.instance!!.unsyncedRoutes() }

  @After
  fun tearDown() = AppUnderTest.stop(server)

  /** The app's start, signed in (saving asks for an account), in the editor on a new route. */
  private fun startNewRoute() {
    activity = AppUnderTest.start(server)
    runBlocking { AuthManager.instance.login("walker@example.com", "secret") }
    activity.startNewRoute()
    ShadowLooper.idleMainLooper()
  }

  private fun tap(x: Float, y: Float, points: Int) {
    AppUnderTest.tap(map, x, y)
    // A tap counts as done only when the editor's model holds the expected number of points, so
    // callers pass the count expected after the tap.
    TestStart.idleUntil { editor.modelFor.points.size == points }
  }

  private fun next(item: Int) {
    activity.findViewById<View>(R.id.editor_next_button).performClick()
    val next = ShadowPopupMenu.getLatestPopupMenu()
    // The popup shown by the next button is taken from Robolectric's latest popup menu, and its
    // listener is called directly with the chosen item.
    shadowOf(next).onMenuItemClickListener.onMenuItemClick(next.menu.findItem(item))
    ShadowLooper.idleMainLooper()
  }

  /** Saves under [title]; the editor closes once the route is stored. */
  private fun save(title: String) {
    next(R.id.action_editor_save_route)
    val dialog = editor.childFragmentManager.findFragmentByTag("save_route_dialog") as SaveRouteDialogFragment
    dialog.requireView().findViewById<EditText>(R.id.save_route_edit_title).setText(title)
    dialog.requireView().findViewById<View>(R.id.save_route_save_button).performClick()
    // Saving is finished when navigation leaves the editor destination.
    TestStart.idleUntil { MainActivity.getNavController(activity)!!.currentDestination!!.id != R.id.editorFragment }
  }

  @Test
  fun aRouteDrawnFromItsFirstTapSavedEditedAndSavedAgainIsOneRouteWithTheNewPoints() {
    startNewRoute()
    tap(40f, 40f, 1)
    val first = editor.modelFor.points.single()
    tap(120f, 160f, 2)
    activity.findViewById<View>(R.id.editor_undo_button).performClick()
    assertEquals(listOf(first), editor.modelFor.points)
    tap(120f, 160f, 2)
    // Waits for the suggested title to be set before saving.
    TestStart.idleUntil { editor.modelFor.suggestedTitle.value != null }
    save("Hill Lane")
    val saved = stored.single()
    assertEquals("Hill Lane", saved.name)
    assertEquals(2, saved.coordinates.size)

    // Edit from its details: the editor's camera is on the route (not on the world's centre), a tap extends it.
    activity.showRouteDetail(saved)
    ShadowLooper.idleMainLooper()
    val distance = activity.findViewById<TextView>(R.id.route_details_distance).text.toString()
    activity.findViewById<View>(R.id.route_details_edit_button).performClick()
    ShadowLooper.idleMainLooper()
    var camera: CameraPosition? = null
    map.getMapAsync { camera = it.cameraPosition }
    ShadowLooper.idleMainLooper()
    // The camera is centred on the route: for two points, its target longitude equals their mean
    // within 1e-6 degrees.
    assertEquals(saved.coordinates.map { it.longitude() }.average(), camera!!.target.longitude, 1e-6)
    // A tap 30 pixels below the map's centre adds a third point to the existing route.
    tap(map.width / 2f, map.height / 2f + 30, 3)
    save("Hill Lane Extended")
    // Back on the details, which show the route as saved.
    ShadowLooper.idleMainLooper()
    assertEquals("Hill Lane Extended", activity.findViewById<TextView>(R.id.route_details_title).text.toString())
    assertNotEquals(distance, activity.findViewById<TextView>(R.id.route_details_distance).text.toString())

    val edited = stored.single()
    // Saving again updates the same route rather than adding a new one: stored still holds a
    // single route, with the same routeId and the first two points kept.
    assertEquals(saved.routeId, edited.routeId)
    assertEquals(saved.coordinates, edited.coordinates.take(2))
    assertEquals(3, edited.coordinates.size)
    // Exactly four snap requests, as many as the taps made so far in this test; received is locked
    // while it is read because it is filled as requests arrive.
    assertEquals(listOf("POST /v2/routing/snap", "POST /v2/routing/snap", "POST /v2/routing/snap", "POST /v2/routing/snap"),
        synchronized(AppUnderTest.received) { AppUnderTest.received.filter { it.endsWith("snap") } })

    // A track's route, saved from the editor that opens over these details, is not theirs to show.
    val walk = TracksTab.track("Lake walk", TracksTab.day(2026, MARCH, 4))
    runBlocking { TrackRepository.instance!!.saveTrack(walk) }
    TracksTab.passFor(walk)
    activity.showTrackDetail(walk)
    TestStart.idleUntil { activity.findViewById<TextView>(R.id.track_details_title)?.text?.toString() == "Lake walk" }
    activity.findViewById<View>(R.id.track_details_edit_button).performClick()
    ShadowLooper.idleMainLooper()
    save("From Lake Walk")
    ShadowLooper.idleMainLooper()
    // The route saved from the track's editor leaves the route details already shown with their
    // title unchanged.
    assertEquals("Hill Lane Extended", activity.findViewById<TextView>(R.id.route_details_title).text.toString())
  }

  @Test
  fun aSharedThenSavedRouteLists() {
    startNewRoute()
    tap(40f, 40f, 1)
    tap(120f, 160f, 2)
    next(R.id.action_editor_share_url)
    // Sharing is done once an activity has been started; by then the route must have been posted
    // to the server.
    TestStart.idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
    assertTrue(synchronized(AppUnderTest.received) { "POST /v2/routes" in AppUnderTest.received })
    save("Hill Lane")

    Screens.row({ Screens.screen(activity) }, activity.getString(R.string.default_list_all)).performClick()
    // Its details hide the bottom navigation; back on the list, it shows again.
    Screens.row({ Screens.screen(activity) }, "Hill Lane").performClick()
    Screens.idleUntil { MainActivity.getNavController(activity)!!.currentDestination!!.id == R.id.routeDetailsFragment }
    activity.onBackPressedDispatcher.onBackPressed()
    // Back from the details, the bottom navigation sheet must return to expanded.
    Screens.idleUntil { BottomSheetBehavior.from(activity.findViewById<View>(R.id.bottom_navigation)).state == BottomSheetBehavior.STATE_EXPANDED }
  }
}
