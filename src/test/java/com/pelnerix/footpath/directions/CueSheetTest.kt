package com.pelnerix.footpath.directions

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.pelnerix.footpath.MainActivity
import com.pelnerix.footpath.R
import com.pelnerix.footpath.models.EliteStatus
import com.pelnerix.footpath.routes.AppUnderTest
import com.pelnerix.footpath.store.PremiumFeature
import com.pelnerix.footpath.store.PurchaseActivity
import com.pelnerix.footpath.store.PurchaseManager
import com.pelnerix.footpath.sync.TestStart
import java.util.Date
import okhttp3.mockwebserver.MockWebServer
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

  /** The tier is set as the store would set it, before the screen opens. */
  private fun showCues(eliteStatus: EliteStatus?): MainActivity {
    val activity = AppUnderTest.start(server)
    PurchaseManager.requireInstance().eliteStatus = eliteStatus
    activity.showRouteDetail(AppUnderTest.savedRoute("Aare Loop"))
    ShadowLooper.idleMainLooper()
    activity.findViewById<TabLayout>(R.id.route_details_tabs).getTabAt(1)!!.select()
    ShadowLooper.idleMainLooper()
    return activity
  }

  @Test
  fun eliteListsTheTripsCues() {
    val activity = showCues(EliteStatus(null, null, false, false, null,
        Date(System.currentTimeMillis() + 86_400_000), true, null, false, emptySet(), emptySet(), emptyList()))
    val list = activity.findViewById<RecyclerView>(R.id.cue_sheet_recycler_view)
    // The finish shows alone until the backend's trip arrives.
    TestStart.idleUntil { list.childCount > 1 }

    val titles = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.cue_title).text.toString() }
    // The backend's turn, then its last maneuver as the finish.
    assertEquals(listOf("Turn left onto Hill Lane", ""), titles)
  }

  @Test
  fun unpaidIsLockedAndOffersThePurchaseScreen() {
    val activity = showCues(null)
    assertEquals(activity.getString(R.string.cue_sheet_empty_view_title_elite),
        activity.findViewById<TextView>(R.id.cue_sheet_status_title).text.toString())

    activity.findViewById<TextView>(R.id.cue_sheet_status_button).performClick()
    val started = shadowOf(activity).nextStartedActivity
    assertEquals(PurchaseActivity::class.java.name, started.component!!.className)
    assertEquals(PremiumFeature.TurnByTurnNavigation, started.getSerializableExtra("elite_feature"))
  }
}
