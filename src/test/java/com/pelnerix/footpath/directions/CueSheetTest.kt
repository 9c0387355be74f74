/*
 * Opens a saved route's details in the running app, switches to the cue sheet tab and checks what
 * it shows for a paying and a non-paying tier. showCues starts the app on a mock web server and
 * can answer the guidance request with a given trip. It then sets the purchase tier, and only
 * after that opens the screen, idling the main looper after each step. The tier lives in the
 * PurchaseManager singleton, so tearDown puts it back to null before stopping the server.
 */
package com.pelnerix.footpath.directions

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.mapbox.geojson.Point
import com.mapbox.geojson.utils.PolylineUtils
import com.pelnerix.footpath.MainActivity
import com.pelnerix.footpath.R
import com.pelnerix.footpath.models.EliteStatus
import com.pelnerix.footpath.routes.AppUnderTest
import com.pelnerix.footpath.store.PremiumFeature
import com.pelnerix.footpath.store.PurchaseActivity
import com.pelnerix.footpath.store.PurchaseManager
import com.pelnerix.footpath.sync.TestStart
import java.util.Date
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The cue sheet on route details' second tab. */
@RunWith(RobolectricTestRunner::class)
class CueSheetTest {
  private val server = MockWebServer()

  @After
  fun tearDown() {
    PurchaseManager.requireInstance().eliteStatus = null
    AppUnderTest.stop(server)
  }

  /**
   * Built relative to the current time, with a Date one day (86,400,000 ms) ahead, so each test
   * instance gets a status that is fresh when it runs.
   */
  private val elite = EliteStatus(null, null, false, false, null,
      Date(System.currentTimeMillis() + 86_400_000), true, null, false, emptySet(), emptySet(), emptyList())

  /** The tier is set as the store would set it, before the screen opens; [trip], if given, is the backend's routed trip. */
  private fun showCues(eliteStatus: EliteStatus?, trip: String? = null): MainActivity {
    val activity = AppUnderTest.start(server)
    if (trip != null) {
      // The previous dispatcher is captured first, so every request other than the guidance one is
      // still answered as before; reading server.dispatcher inside dispatch would call the new
      // dispatcher itself.
      val answers = server.dispatcher
      server.dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse =
            if (request.path == "/v2/routing/guidance") MockResponse().setBody(trip) else answers.dispatch(request)
      }
    }
    // Set before showRouteDetail, so the screen reads the tier as it opens.
    PurchaseManager.requireInstance().eliteStatus = eliteStatus
    activity.showRouteDetail(AppUnderTest.savedRoute("Aare Loop"))
    ShadowLooper.idleMainLooper()
    // Tab index 1 holds the cue sheet.
    activity.findViewById<TabLayout>(R.id.route_details_tabs).getTabAt(1)!!.select()
    ShadowLooper.idleMainLooper()
    return activity
  }

  @Test
  fun eliteListsTheTripsCues() {
    val activity = showCues(elite)
    val list = activity.findViewById<RecyclerView>(R.id.cue_sheet_recycler_view)
    // The finish shows alone until the backend's trip arrives.
    TestStart.idleUntil { list.childCount > 1 }

    val titles = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.cue_title).text.toString() }
    // The backend's turn, then its last maneuver as the finish.
    assertEquals(listOf("Turn left onto Hill Lane", ""), titles)
  }

  @Test
  fun aTripFarLongerThanTheDrawnLineWithoutTurnsListsTheWarningThenTheFinish() {
    // A detour nearly twice the drawn line's length, whose maneuvers are too slight for a cue.
    val detour = PolylineUtils.encode(listOf(Point.fromLngLat(7.44, 46.95), Point.fromLngLat(7.45, 46.96), Point.fromLngLat(7.46, 46.95)), 5)
    // Each slight maneuver has turn angle 0, weight 1 and timestamp index × 900, and sits at a
    // single shape index.
    fun slight(index: Int) = """{"banner":{"title":"Keep on","prompt":"Keep on"},"instruction":"Keep on",
      "maneuverType":"continue","maneuverModifier":"straight","weight":1,"timestamp":${index * 900},
      "shape":{"beginShapeIndex":$index,"endShapeIndex":$index,"beginHeading":0,"endHeading":0,"turnAngle":0}}"""
    // The trip's shape is the three-point detour encoded at precision 5, with maneuvers at shape
    // indexes 0 and 2, so their timestamps are 0 and 1800.
    val activity = showCues(elite, """{"legs":[{"shape":${JSONObject.quote(detour)},"maneuvers":[${slight(0)},${slight(2)}]}]}""")
    val list = activity.findViewById<RecyclerView>(R.id.cue_sheet_recycler_view)
    // The wait ends once the first row carries a warning view.
    TestStart.idleUntil { list.getChildAt(0)?.findViewById<View>(R.id.cue_warning) != null }

    // Each row is read from its warning text if it has one, otherwise from its title.
    val rows = (0 until list.childCount).map { list.getChildAt(it) }
        .map { (it.findViewById<TextView>(R.id.cue_warning) ?: it.findViewById(R.id.cue_title)).text.toString() }
    assertEquals(listOf(activity.getString(R.string.cue_sheet_warning_text), ""), rows)
  }

  @Test
  fun unpaidIsLockedAndOffersThePurchaseScreen() {
    val activity = showCues(null)
    assertEquals(activity.getString(R.string.cue_sheet_empty_view_title_elite),
        activity.findViewById<TextView>(R.id.cue_sheet_status_title).text.toString())

    // With no tier, the status button opens the purchase screen and names turn-by-turn navigation
    // as the feature through the "elite_feature" extra.
    activity.findViewById<TextView>(R.id.cue_sheet_status_button).performClick()
    val started = shadowOf(activity).nextStartedActivity
    assertEquals(PurchaseActivity::class.java.name, started.component!!.className)
    assertEquals(PremiumFeature.TurnByTurnNavigation, started.getSerializableExtra("elite_feature"))
  }
}
