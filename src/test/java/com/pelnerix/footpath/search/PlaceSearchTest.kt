/*
 * Opens a new route's editor, types "Lake" into place search, taps the first result and checks
 * that the editor's map camera moved to that place. The backend's autocomplete answer names Lake
 * Park, and its details answer gives coordinates [7.45, 46.95].
 */
package com.pelnerix.footpath.search

import android.widget.SearchView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.pelnerix.footpath.MainActivity
import com.pelnerix.footpath.R
import com.pelnerix.footpath.routes.AppUnderTest
import com.pelnerix.footpath.sync.TestStart
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** Place search opened from the editor; the chosen place reaches the editor's map. */
@RunWith(RobolectricTestRunner::class)
class PlaceSearchTest {
  private val server = MockWebServer()

  @After
  fun tearDown() = AppUnderTest.stop(server)

  @Test
  fun selectedPlaceMovesTheEditorsMapThere() {
    val activity = AppUnderTest.start(server)
    activity.startNewRoute()
    ShadowLooper.idleMainLooper()
    var map: MapboxMap? = null
    // The map arrives through a callback, and the variable is read only after the search has
    // closed.
    activity.findViewById<MapView>(R.id.editor_map).getMapAsync { map = it }
    activity.findViewById<TextView>(R.id.editor_search_field).performClick()
    ShadowLooper.idleMainLooper()
    val editor = MainActivity.getNavHostFragment(activity)!!.childFragmentManager.primaryNavigationFragment!!
    val search = editor.childFragmentManager.findFragmentByTag("place_search") as PlaceSearchFragment

    // Passing true submits the query as well as setting it.
    search.requireView().findViewById<SearchView>(R.id.search_searchview).setQuery("Lake", true)
    val results = search.requireView().findViewById<RecyclerView>(R.id.search_recycler_view)
    TestStart.idleUntil { results.childCount > 0 }
    assertEquals("Lake Park", results.getChildAt(0).findViewById<TextView>(R.id.search_result_title).text.toString())
    results.getChildAt(0).performClick()
    TestStart.idleUntil { editor.childFragmentManager.findFragmentByTag("place_search") == null }

    // The details coordinates are in longitude, latitude order, so 7.45 is the longitude and 46.95
    // the latitude.
    val target = map!!.cameraPosition.target!!
    assertEquals(46.95, target.latitude, 1e-9)
    assertEquals(7.45, target.longitude, 1e-9)
  }
}
