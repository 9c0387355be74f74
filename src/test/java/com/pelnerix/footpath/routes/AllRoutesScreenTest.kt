/*
 * Seeds two saved routes and one list, opens the "All" row of the lists tab, selects Oak ridge
 * with a long press and taps the action mode's add-to item. With an elite status the list picker
 * opens, and tapping Weekend stores the route in that list. Without one, the purchase screen
 * starts for the Lists feature and no picker shows.
 */
package com.pelnerix.footpath.routes

import com.pelnerix.footpath.MainActivity
import com.pelnerix.footpath.R
import com.pelnerix.footpath.database.ListRepository
import com.pelnerix.footpath.database.ListRouteRepository
import com.pelnerix.footpath.database.RouteRepository
import com.pelnerix.footpath.lists.Screens
import com.pelnerix.footpath.lists.SelectListDialogFragment
import com.pelnerix.footpath.models.EliteStatus
import com.pelnerix.footpath.models.List
import com.pelnerix.footpath.store.PremiumFeature
import com.pelnerix.footpath.store.PurchaseActivity
import com.pelnerix.footpath.store.PurchaseManager
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** All routes: the saved routes show, and adding one to a list is an elite job. */
@RunWith(RobolectricTestRunner::class)
class AllRoutesScreenTest {
  private val list = List().apply { name = "Weekend" }
  private lateinit var activity: MainActivity

  /**
   * Null whenever no SelectListDialogFragment is attached to the nav host's child fragment manager
   * under that tag.
   */
  private val picker get() = MainActivity.getNavHostFragment(activity)!!.childFragmentManager
      .findFragmentByTag("SelectListDialogFragment") as SelectListDialogFragment?

  /** Opens "All" with two saved routes and a list, selects Oak ridge and taps "add to". */
  private fun addOakRidgeToAList(eliteStatus: EliteStatus?) {
    // The seeding runs inside Screens.start after the singletons are reset and before MainActivity
    // is built, so the saved rows and the elite status are in place for the first load.
    activity = Screens.start {
      runBlocking {
        RouteRepository.instance!!.saveRoute(Screens.route("Oak ridge"))
        RouteRepository.instance!!.saveRoute(Screens.route("Lake shore"))
        ListRepository.getInstance()!!.saveList(list)
      }
      PurchaseManager.requireInstance().eliteStatus = eliteStatus
    }
    val screen = { Screens.screen(activity) }
    Screens.row(screen, activity.getString(R.string.default_list_all)).performClick()
    // Waiting for Lake shore first keeps the exact set check from running while the list is still
    // loading.
    Screens.row(screen, "Lake shore")
    assertEquals(setOf("Oak ridge", "Lake shore"), Screens.titles(screen()).toSet())
    Screens.row(screen, "Oak ridge").performLongClick()
    Screens.tapActionMode(activity, R.id.action_add_routes_to)
  }

  @Test
  fun savedRoutesShowAndAnEliteAccountAddsOneToAList() {
    // The expiry is 864,000,000 ms ahead of now, which is ten days.
    addOakRidgeToAList(EliteStatus("elite.year", "Elite", false, false, null, Date(Date().time + 864_000_000),
        true, null, false, emptySet(), emptySet(), emptyList()))
    Screens.row({ picker!!.requireView() }, "Weekend").performClick()
    // Reads the stored membership of the Weekend list directly, so the check does not depend on
    // any screen; only the selected Oak ridge may be there.
    val inList = { runBlocking { ListRouteRepository.instance!!.getListRoutes(list.uuid) }.map { it.route!!.name } }
    Screens.idleUntil { inList().isNotEmpty() }
    assertEquals(listOf("Oak ridge"), inList())
    assertNull(picker)
  }

  @Test
  fun unpaidAddingToAListOpensThePurchaseScreen() {
    addOakRidgeToAList(null)
    val started = shadowOf(activity).nextStartedActivity
    assertEquals(PurchaseActivity::class.java.name, started.component!!.className)
    assertEquals(PremiumFeature.Lists, started.getSerializableExtra("elite_feature"))
    assertNull(picker)
  }
}
