/*
 * Drives the route, list and list-route repositories against the app's real database under
 * Robolectric, then reads back what they stored. Each test first installs fresh repository
 * singletons on this test's application. Paged queries become plain lists through firstPage, which
 * feeds the flow to a differ and takes the first page it presents. The tests check that soft
 * deletion hides rows from searches and from the user's lists, while hasList still finds a
 * soft-deleted list.
 */
package com.pelnerix.footpath.database

import androidx.paging.AsyncPagingDataDiffer
import androidx.paging.PagingData
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListUpdateCallback
import com.mapbox.geojson.Point
import com.pelnerix.footpath.models.List
import com.pelnerix.footpath.models.ListRoute
import com.pelnerix.footpath.models.Place
import com.pelnerix.footpath.models.Route
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The real "footpath-db" opened by AppDatabaseHolder, written and read through the repositories. */
@RunWith(RobolectricTestRunner::class)
class RepositoriesTest {
  private val app = RuntimeEnvironment.getApplication()

  /** Fresh holders on this test's files, as FootpathApplication.onCreate makes them (singletons outlive a test). */
  @Before
  fun openAsTheAppDoes() {
    AppDatabaseHolder.setInstance(AppDatabaseHolder(app))
    // The route repository is reset by clearing its instance and then calling initialize on this
    // test's application.
    RouteRepository.instance = null
    RouteRepository.initialize(app)
    ListRepository.setInstance(ListRepository(app))
    ListRouteRepository.setInstance(ListRouteRepository(app))
  }

  /**
   * Builds an unsaved route with the given name and locality and a fixed two-point line, so its
   * coordinates can be compared after a round trip.
   */
  private fun route(title: String, locality: String) = Route().apply {
    name = title
    place = Place(locality = locality)
    coordinates = listOf(Point.fromLngLat(7.44, 46.95), Point.fromLngLat(7.46, 46.97))
  }

  /** The first page of a paged list, as a PagingDataAdapter would show it. */
  private fun Flow<PagingData<ListRoute>>.firstPage(): kotlin.collections.List<ListRoute> = runBlocking {
    val differ = AsyncPagingDataDiffer(object : DiffUtil.ItemCallback<ListRoute>() {
      override fun areItemsTheSame(a: ListRoute, b: ListRoute) = a == b
      override fun areContentsTheSame(a: ListRoute, b: ListRoute) = a == b
    }, object : ListUpdateCallback {
      override fun onInserted(position: Int, count: Int) {}
      override fun onRemoved(position: Int, count: Int) {}
      override fun onMoved(fromPosition: Int, toPosition: Int) {}
      override fun onChanged(position: Int, count: Int, payload: Any?) {}
    }, Dispatchers.Unconfined, Dispatchers.Unconfined)
    // Started undispatched so it is already collecting page updates before submitData can present
    // anything; otherwise the first update could be missed and the wait below would run into its
    // timeout.
    val presented = async(start = CoroutineStart.UNDISPATCHED) { differ.onPagesUpdatedFlow.first() }
    // submitData suspends for as long as the paging flow lives, so it runs in its own job, which
    // is cancelled once the first page has been presented.
    val job = launch(Dispatchers.Default) { differ.submitData(first()) }
    // Fails the test after 10,000 ms instead of hanging if no page is ever presented.
    withTimeout(10_000) { presented.await() }
    job.cancel()
    differ.snapshot().items
  }

  @Test
  fun savedRoutesAreFoundByTitleUntilSoftDeleted() = runBlocking {
    val routes = RouteRepository.instance!!
    val oak = route("Oak ridge", "Bern")
    routes.saveRoute(oak)
    routes.saveRoute(route("Lake shore", "Thun"))

    val search = ListRouteRepository.instance!!
    // A lowercase fragment of the title, "oak ri" against "Oak ridge", must match the Oak route
    // and nothing else.
    val found = search.searchRoutes("oak ri").firstPage()
    assertEquals(listOf(oak.routeId), found.map { it.routeId })
    assertEquals("Bern", found[0].route!!.place.locality)
    assertEquals(oak.coordinates, routes.getRoute(oak.routeId)!!.coordinates)

    routes.softDeleteRoute(oak)
    assertEquals(emptyList<ListRoute>(), search.searchRoutes("oak").firstPage())
    assertEquals(listOf("Lake shore"), search.getAllRoutes().firstPage().map { it.route!!.name })
  }

  @Test
  fun routesPutInAListAreReadBackUntilTheListIsSoftDeleted() = runBlocking {
    val lists = ListRepository.instance!!
    val list = List().apply { name = "Weekend" }
    val oak = route("Oak ridge", "Bern")
    val lake = route("Lake shore", "Thun")
    lists.saveRoutesToList(list, mutableListOf(oak, lake))

    val saved = lists.listsByUser().single()
    assertEquals(list.uuid, saved.uuid)
    assertEquals("Weekend", saved.name)
    // cachedCount reflects the two routes saved together with the list.
    assertEquals(2, saved.cachedCount)
    val inList = ListRouteRepository.instance!!.getListRoutes(list.uuid)
    assertEquals(setOf("Oak ridge", "Lake shore"), inList.map { it.route!!.name }.toSet())
    assertEquals(true, inList.all { it.listId == list.uuid })

    lists.softDeleteList(list)
    assertEquals(emptyList<List>(), lists.listsByUser())
    // Soft deletion hides the list from listsByUser, yet hasList still reports its uuid, so the
    // row stays in the database.
    assertEquals(true, lists.hasList(list.uuid))
  }
}
