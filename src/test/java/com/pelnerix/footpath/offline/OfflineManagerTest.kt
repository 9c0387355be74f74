/*
 * Downloads offline tiles for one route. A newly built OfflineManager must then find the stored
 * region by the route's id. Deleting it must remove it both from that manager and from one built
 * afterwards.
 */
package com.pelnerix.footpath.offline

import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.offline.OfflineRegion
import com.pelnerix.footpath.map.MapBasemap
import com.pelnerix.footpath.models.Route
import com.pelnerix.footpath.sync.TestStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OfflineManagerTest {
    /** Runs [block]; the Mapbox stand-in answers on the main looper, which this idles meanwhile. */
    private fun <T> onMain(block: suspend () -> T): T {
        // Unconfined starts the block on this thread, and when it suspends on a callback, idling
        // the main looper lets the answer arrive. The await then returns the result or rethrows
        // its failure.
        val result = GlobalScope.async(Dispatchers.Unconfined) { block() }
        TestStart.idleUntil { result.isCompleted }
        return runBlocking { result.await() }
    }

    @Test
    fun regionStoredForRouteIsFoundAndDeleted() {
        val app = TestStart.singletons()
        val route = Route().apply { coordinates = listOf(Point.fromLngLat(7.60, 46.10), Point.fromLngLat(7.62, 46.12)) }
        val region: OfflineRegion = onMain { OfflineManager.instance!!.downloadTilesForRoute(route, MapBasemap.mapboxOutdoors()) }

        // At the next start the manager lists the stored regions and finds this one by its route.
        val next = OfflineManager(app)
        // A new manager fills routeIds later from the stored regions, so the test waits before
        // asking.
        TestStart.idleUntil { next.routeIds.contains(route.routeId) }
        assertEquals(region.id, next.getRegionForRoute(route)!!.id)

        onMain { next.deleteRegionsForRoute(route) }
        assertNull(next.getRegionForRoute(route))
        val after = OfflineManager(app)
        TestStart.idleUntil { true }
        assertNull(after.getRegionForRoute(route))
    }
}
