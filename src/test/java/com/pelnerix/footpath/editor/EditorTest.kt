package com.pelnerix.footpath.editor

import android.view.View
import android.widget.EditText
import com.mapbox.mapboxsdk.maps.MapView
import com.pelnerix.footpath.MainActivity
import com.pelnerix.footpath.R
import com.pelnerix.footpath.auth.AuthManager
import com.pelnerix.footpath.database.RouteRepository
import com.pelnerix.footpath.routes.AppUnderTest
import com.pelnerix.footpath.routes.SaveRouteDialogFragment
import com.pelnerix.footpath.sync.TestStart
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowPopupMenu

@RunWith(RobolectricTestRunner::class)
class EditorTest {
  private val server = MockWebServer()

  @After
  fun tearDown() = AppUnderTest.stop(server)

  @Test
  fun twoTapsMakeARouteThatUndoShortensAndSaveStores() {
    val activity = AppUnderTest.start(server)
    // Saving asks for an account.
    runBlocking { AuthManager.instance.login("walker@example.com", "secret") }
    activity.startNewRoute()
    ShadowLooper.idleMainLooper()
    val editor = MainActivity.getNavHostFragment(activity)!!.childFragmentManager.primaryNavigationFragment as EditorFragment
    val map = activity.findViewById<MapView>(R.id.editor_map)

    AppUnderTest.tap(map, 40f, 40f)
    TestStart.idleUntil { editor.modelFor.points.size == 1 }
    val first = editor.modelFor.points.single()
    AppUnderTest.tap(map, 120f, 160f)
    TestStart.idleUntil { editor.modelFor.points.size == 2 }
    activity.findViewById<View>(R.id.editor_undo_button).performClick()
    assertEquals(listOf(first), editor.modelFor.points)
    AppUnderTest.tap(map, 120f, 160f)
    TestStart.idleUntil { editor.modelFor.points.size == 2 && editor.modelFor.suggestedTitle.value != null }
    val drawn = editor.modelFor.points

    activity.findViewById<View>(R.id.editor_next_button).performClick()
    val next = ShadowPopupMenu.getLatestPopupMenu()
    shadowOf(next).onMenuItemClickListener.onMenuItemClick(next.menu.findItem(R.id.action_editor_save_route))
    ShadowLooper.idleMainLooper()
    val dialog = editor.childFragmentManager.findFragmentByTag("save_route_dialog") as SaveRouteDialogFragment
    dialog.requireView().findViewById<EditText>(R.id.save_route_edit_title).setText("Hill Lane")
    dialog.requireView().findViewById<View>(R.id.save_route_save_button).performClick()
    TestStart.idleUntil { runBlocking { RouteRepository.instance!!.unsyncedRoutes() }.isNotEmpty() }

    val saved = runBlocking { RouteRepository.instance!!.unsyncedRoutes() }.single()
    assertEquals("Hill Lane", saved.name)
    assertEquals(drawn, saved.coordinates)
    assertEquals(listOf("POST /v2/routing/snap", "POST /v2/routing/snap", "POST /v2/routing/snap"),
        synchronized(AppUnderTest.received) { AppUnderTest.received.filter { it.endsWith("snap") } })
  }
}
