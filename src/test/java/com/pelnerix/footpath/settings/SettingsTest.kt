/*
 * Checks that the settings tab's force-sync row uploads a route saved only on the device and then
 * drops it from the unsynced routes. The shared Backend logs each request; setUp starts it and
 * stores the route before the tab exists. The test signs in by writing the token straight into
 * preferences.
 */
package com.pelnerix.footpath.settings

import com.pelnerix.footpath.auth.AuthManager
import com.pelnerix.footpath.database.RouteRepository
import com.pelnerix.footpath.models.Route
import com.pelnerix.footpath.sync.SyncManagerTest
import com.pelnerix.footpath.sync.TestStart
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val backend = Backend()
    /**
     * A set locallyModifiedAt marks the route as changed on the device.
     */
    private val route = Route().apply { name = "Ridge loop"; locallyModifiedAt = Date() }

    @Before
    fun setUp() {
        backend.start()
        runBlocking { RouteRepository.instance!!.saveRoute(route) }
    }

    @After
    fun tearDown() = backend.stop()

    @Test
    fun forceSyncSendsALocalRoute() {
        val tab = SettingsTab()
        // Signed in after the app started, so no sync has run yet.
        AuthManager.instance.preferences.edit().putString("authToken", SyncManagerTest.TOKEN).commit()
        AuthManager.instance.email = "ada@example.com"
        // No trailing space, so this rules out a POST to any route path.
        assertTrue(backend.received("POST /v2/routes").isEmpty())

        tab.click("force_sync")
        TestStart.idleUntil { backend.received("POST /v2/routes ").isNotEmpty() }
        // single() also fails if the route went up more than once.
        val upload = backend.received("POST /v2/routes ").single()
        assertTrue(upload, "\"${route.routeId}\"" in upload && "Ridge loop" in upload)
        // Accepted, the route is no longer waiting to go up.
        TestStart.idleUntil { runBlocking { RouteRepository.instance!!.unsyncedRoutes() }.none { it.routeId == route.routeId } }
    }
}
