/*
 * Starts the app on a MockWebServer backend, saves one route as the editor would and opens its
 * details screen. One test checks the title, the distance text and the elevation request, then
 * confirms deletion and sees the route marked deleted and the screen left. The other opens the
 * list picker, recreates the activity and expects the picker to come back inside the restored
 * details fragment.
 */
package com.pelnerix.footpath.routes

import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.appcompat.app.AlertDialog
import com.pelnerix.footpath.MainActivity
import com.pelnerix.footpath.R
import com.pelnerix.footpath.database.RouteRepository
import com.pelnerix.footpath.sync.TestStart
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class RouteDetailsTest {
  /**
   * A new server for each test, shut down and detached from the app's clients after it.
   */
  private val server = MockWebServer()

  @After
  fun tearDown() = AppUnderTest.stop(server)

  @Test
  fun savedRouteShowsItsTitleAndStatsAndIsDeletedAfterConfirming() {
    val activity = AppUnderTest.start(server)
    val route = AppUnderTest.savedRoute("Aare Loop")
    activity.showRouteDetail(route)
    ShadowLooper.idleMainLooper()

    // For the distance check that follows the title: 1.52 km ÷ 1.609 km per mile ≈ 0.944, shown to
    // two places as 0.94.
    assertEquals("Aare Loop", activity.findViewById<TextView>(R.id.route_details_title).text.toString())
    // Two points 1.52 km apart, in the locale's (en-US) miles.
    assertEquals("0.94 mi", activity.findViewById<TextView>(R.id.route_details_distance).text.toString())
    // The elevations come from the backend.
    TestStart.idleUntil { synchronized(AppUnderTest.received) { "POST /v2/elevations" in AppUnderTest.received } }

    activity.findViewById<android.view.View>(R.id.route_details_delete_button).performClick()
    ShadowLooper.idleMainLooper()
    (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    // Deletion only sets deletedAt on the stored row, so the wait rereads the row until that field
    // is set.
    TestStart.idleUntil { runBlocking { RouteRepository.instance!!.getRoute(route.routeId) }?.deletedAt != null }

    // Marked deleted (to sync), and the screen is closed.
    assertNotNull(runBlocking { RouteRepository.instance!!.getRoute(route.routeId) }!!.deletedAt)
    assertNotEquals(R.id.routeDetailsFragment, MainActivity.getNavController(activity)!!.currentDestination!!.id)
  }

  @Test
  fun theListPickerShowsAgainWhenTheScreenIsRecreated() {
    val activity = AppUnderTest.start(server)
    activity.showRouteDetail(AppUnderTest.savedRoute("Aare Loop"))
    ShadowLooper.idleMainLooper()
    activity.findViewById<View>(R.id.route_details_add_to_list_button).performClick()
    // The picker must be open before recreate; it is then found again by its tag in the recreated
    // details fragment's child fragment manager.
    val recreated = AppUnderTest.run.recreate().get()
    ShadowLooper.idleMainLooper()
    val details = MainActivity.getNavHostFragment(recreated)!!.childFragmentManager.primaryNavigationFragment!!
    val picker = details.childFragmentManager.findFragmentByTag("SelectListDialogFragment") as DialogFragment
    assertTrue(picker.requireView().findViewById<View>(R.id.fragment_lists).isShown)
  }
}
