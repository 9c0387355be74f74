/*
 * Uses the lists tab through MainActivity as a person would: making, renaming, opening,
 * reordering, exporting and deleting lists, and switching tabs with the bottom navigation. Most
 * tests seed the repositories in the block passed to Screens.start, then find rows by title
 * through Screens. They check both what the screen shows and what the repositories hold
 * afterwards. hosts names the three tab containers, and shownHosts lets a test assert that only
 * one of them is visible.
 */
package com.pelnerix.footpath.lists

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.pelnerix.footpath.MainActivity
import com.pelnerix.footpath.R
import com.pelnerix.footpath.database.ListRepository
import com.pelnerix.footpath.database.ListRouteRepository
import com.pelnerix.footpath.database.RouteRepository
import com.pelnerix.footpath.models.EliteStatus
import com.pelnerix.footpath.models.List
import com.pelnerix.footpath.models.ListColor
import com.pelnerix.footpath.models.ListRoute
import com.pelnerix.footpath.models.RouteColor
import com.pelnerix.footpath.store.PurchaseManager
import com.pelnerix.footpath.sync.TestStart
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The lists tab as a person uses it, from the app's start. */
@RunWith(RobolectricTestRunner::class)
class ListsScreenTest {
  private val hosts = listOf(R.id.lists_nav_host_fragment, R.id.tracks_nav_host_fragment, R.id.settings_nav_host_fragment)

  /**
   * Returns the visible hosts in the order of hosts; a one-item list means exactly one tab
   * container shows.
   */
  private fun shownHosts(activity: MainActivity) = hosts.filter { activity.findViewById<View>(it).visibility == View.VISIBLE }

  @Test
  fun theAppStartsOnTheListsTab() {
    val activity = Screens.start()
    assertEquals(listOf(R.id.lists_nav_host_fragment), shownHosts(activity))
    Screens.idleUntil { Screens.titles(Screens.screen(activity)).isNotEmpty() }
    // A fresh user sees only the three built-in lists, in the order All, Nearby, Offline.
    assertEquals(listOf(R.string.default_list_all, R.string.default_list_nearby, R.string.default_list_offline).map { activity.getString(it) },
        Screens.titles(Screens.screen(activity)))
  }

  @Test
  fun aNewListIsMadeAndShows() {
    val activity = Screens.start()
    Screens.screen(activity).findViewById<View>(R.id.lists_fab).performClick()
    Screens.idle()
    val dialog = Screens.latestAlert()
    // The name is typed with spaces around it, and both the row and the stored name are expected
    // to be Weekend, trimmed.
    dialog.findViewById<EditText>(R.id.dialog_textfield)!!.setText(" Weekend ")
    Screens.tap(dialog, DialogInterface.BUTTON_POSITIVE)
    Screens.row({ Screens.screen(activity) }, "Weekend")
    assertEquals(listOf("Weekend"), runBlocking { ListRepository.getInstance()!!.listsByUser().map { it.name } })
  }

  @Test
  fun aListIsRenamedFromItsScreen() {
    val activity = Screens.start { runBlocking { ListRepository.getInstance()!!.saveList(List().apply { name = "Weekend" }) } }
    Screens.row({ Screens.screen(activity) }, "Weekend").performClick()
    Screens.idle()
    // Rename is reached from the opened list's toolbar menu, and the toolbar title then follows
    // the new name.
    shadowOf(activity).clickMenuItem(R.id.action_edit_list_title)
    Screens.idle()
    val dialog = Screens.latestAlert()
    dialog.findViewById<EditText>(R.id.dialog_textfield)!!.setText("Long weekend")
    Screens.tap(dialog, DialogInterface.BUTTON_POSITIVE)
    Screens.idleUntil { activity.findViewById<Toolbar>(R.id.toolbar).title == "Long weekend" }
    assertEquals(listOf("Long weekend"), runBlocking { ListRepository.getInstance()!!.listsByUser().map { it.name } })
  }

  @Test
  fun aListsRouteIsRemovedThenTheListDeleted() {
    val list = List().apply { name = "Weekend" }
    val oak = Screens.route("Oak ridge")
    val activity = Screens.start {
      runBlocking { ListRepository.getInstance()!!.saveRoutesToList(list, mutableListOf(oak, Screens.route("Lake shore"))) }
    }
    val screen = { Screens.screen(activity) }
    Screens.row(screen, "Weekend").performClick()
    // Waiting for Lake shore first means both rows are on screen before Oak ridge is long-pressed.
    Screens.row(screen, "Lake shore")
    Screens.row(screen, "Oak ridge").performLongClick()
    Screens.tapActionMode(activity, R.id.action_delete_routes)
    Screens.tap(Screens.latestAlert(), DialogInterface.BUTTON_NEGATIVE) // remove from list
    Screens.idleUntil { Screens.titles(screen()) == listOf("Lake shore") }
    assertEquals(listOf("Lake shore"), runBlocking { ListRouteRepository.instance!!.getListRoutes(list.uuid).map { it.route!!.name } })
    // Removing a route from the list drops only the list's link to it; the route itself stays in
    // RouteRepository.
    assertNotNull(runBlocking { RouteRepository.instance!!.getRoute(oak.routeId) })

    activity.onBackPressedDispatcher.onBackPressed()
    // A long press on the list row starts the action mode, and the positive button confirms the
    // deletion, which leaves listsByUser empty.
    Screens.row(screen, "Weekend").performLongClick()
    Screens.tapActionMode(activity, R.id.action_delete_list)
    Screens.tap(Screens.latestAlert(), DialogInterface.BUTTON_POSITIVE)
    Screens.idleUntil { "Weekend" !in Screens.titles(screen()) }
    assertEquals(emptyList<List>(), runBlocking { ListRepository.getInstance()!!.listsByUser() })
  }

  @Test
  fun aListsRouteWithAColourShowsItsColourDot() {
    // The list's colour has the id done, which the list route's colorId points to, so the row is
    // expected to show its dot.
    val list = List().apply { name = "Weekend"; colors = listOf(ListColor("done", color = RouteColor.Green, title = "Done")) }
    val oak = Screens.route("Oak ridge")
    // As a sync brings down the list, its colours and its routes.
    val activity = Screens.start {
      runBlocking {
        ListRepository.getInstance()!!.bulkProcessListSyncResults(listOf(list))
        ListRouteRepository.instance!!.bulkInsertListRouteSyncResults(list, listOf(ListRoute().apply { route = oak; routeId = oak.routeId; colorId = "done" }))
      }
    }
    val screen = { Screens.screen(activity) }
    Screens.row(screen, "Weekend").performClick()
    assertEquals(View.VISIBLE, Screens.row(screen, "Oak ridge").findViewById<View>(R.id.route_item_color_dot).visibility)
  }

  @Test
  fun aListsNewRouteCountShowsInTheOverview() {
    val list = List().apply { name = "Weekend" }
    fun save(vararg titles: String) = runBlocking { ListRepository.getInstance()!!.saveRoutesToList(list, titles.map { Screens.route(it) }.toMutableList()) }
    val activity = Screens.start { save("Oak ridge", "Lake shore") }
    // Reads the count shown on the Weekend row of the overview; it is re-read on each poll, since
    // the row can be rebound.
    val count = { Screens.row({ Screens.screen(activity) }, "Weekend").findViewById<TextView>(R.id.list_route_count).text.toString() }
    Screens.idleUntil { count() == "2" }
    save("Pine hill") // as a sync brings down the list's third route
    Screens.idleUntil { count() == "3" }
  }

  @Test
  fun aListExportedAsGpxHoldsItsRoutes() {
    val list = List().apply { name = "Weekend" }
    val activity = Screens.start {
      runBlocking {
        ListRepository.getInstance()!!.saveRoutesToList(list, mutableListOf(Screens.route("Oak ridge"), Screens.route("Lake shore"), Screens.route("Pine hill")))
      }
      // An Elite status that runs for ten days (864 000 000 ms) is set before the share action is
      // used.
      PurchaseManager.requireInstance().eliteStatus = EliteStatus("elite.year", "Elite", false, false, null, Date(Date().time + 864_000_000),
          true, null, false, emptySet(), emptySet(), emptyList())
    }
    val screen = { Screens.screen(activity) }
    Screens.row(screen, "Weekend").performClick()
    Screens.idleUntil { Screens.titles(screen()).size == 3 }
    TestStart.forgetFileProviderRoots()
    shadowOf(activity).clickMenuItem(R.id.action_share_list)
    for (choice in listOf(1, 0, 0)) { // GPX, the list's routes as GPX routes, open with
      Screens.idle()
      Screens.latestAlert().listView.performItemClick(null, choice, 0)
    }
    // The chooser intent carries the actual share intent in EXTRA_INTENT, and that intent's data
    // is the Uri of the written GPX.
    val file = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.data!!
    val gpx = activity.contentResolver.openInputStream(file)!!.reader().readText()
    // Each rte's name is pulled out with a regex and compared as a set, so the routes' order in
    // the file does not matter.
    assertEquals(setOf("Oak ridge", "Lake shore", "Pine hill"), Regex("<rte>\\s*<name>([^<]*)").findAll(gpx).map { it.groupValues[1] }.toSet())
  }

  @Test
  @Config(qualifiers = "h800dp") // all rows on the screen
  fun aListDraggedToTheTopStaysThereAfterReopening() {
    val activity = Screens.start {
      runBlocking {
        // The lists get sortIndex values of 30, 20 and 10; the test reads the shown order instead
        // of assuming one.
        for ((i, name) in listOf("Alpha", "Beta", "Gamma").withIndex()) ListRepository.getInstance()!!.saveList(List().apply { this.name = name; sortIndex = 30.0 - 10 * i })
      }
    }
    val screen = { Screens.screen(activity) }
    // Waits for Gamma to appear, then returns the titles that follow the three built-in lists.
    val myLists = { shown: MainActivity ->
      Screens.row({ Screens.screen(shown) }, "Gamma")
      Screens.titles(Screens.screen(shown)).drop(3) // after the built-in All, Nearby and Offline
    }
    val (top, middle, bottom) = myLists(activity)
    Screens.row(screen, top).performLongClick()
    Screens.idle()
    // The bottom row is dragged onto the top one, so the expected order afterwards is bottom, top,
    // middle.
    Screens.drag(Screens.row(screen, bottom), Screens.row(screen, top))
    activity.dismissActionMode() // closing the action mode saves the order
    Screens.idle()
    activity.finish()
    // A new MainActivity reads the order back from storage, not from the finished screen.
    assertEquals(listOf(bottom, top, middle), myLists(Robolectric.buildActivity(MainActivity::class.java).setup().get()))
  }

  @Test
  fun theBottomNavigationSwitchesHostsAndTheToolbarTitlesTheirScreens() {
    val activity = Screens.start()
    val title = { activity.findViewById<Toolbar>(R.id.toolbar).title.toString() }
    // All routes titles itself; back on the overview, the app's name shows again.
    Screens.row({ Screens.screen(activity) }, activity.getString(R.string.default_list_all)).performClick()
    Screens.idleUntil { title() == activity.getString(R.string.default_list_all) }
    activity.onBackPressedDispatcher.onBackPressed()
    Screens.idle()
    assertEquals(activity.getString(R.string.app_name), title())
    val navigation = activity.findViewById<BottomNavigationView>(R.id.bottom_navigation)
    // Settings comes first and lists last, so the loop ends back on the lists tab that the final
    // check uses.
    val tabs = listOf(Triple(R.id.settingsFragment, R.id.settings_nav_host_fragment, R.string.navigation_settings),
        Triple(R.id.trackListFragment, R.id.tracks_nav_host_fragment, R.string.track_list_title),
        Triple(R.id.listsFragment, R.id.lists_nav_host_fragment, R.string.app_name))
    for ((tab, host, name) in tabs) {
      navigation.findViewById<View>(tab).performClick()
      Screens.idle()
      assertEquals(listOf(host), shownHosts(activity))
      assertEquals(activity.getString(name), title())
      // Only the shown host runs its screen.
      assertEquals(listOf(host), hosts.filter {
        // A host counts as running its screen only when its primary navigation fragment is
        // resumed; the hidden hosts must not be.
        activity.supportFragmentManager.findFragmentById(it)!!.childFragmentManager.primaryNavigationFragment?.isResumed == true
      })
    }
    // Back on the lists tab, its rows show again.
    Screens.row({ Screens.screen(activity) }, activity.getString(R.string.default_list_all))
  }
}
