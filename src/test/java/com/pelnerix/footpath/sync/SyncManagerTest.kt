package com.pelnerix.footpath.sync

import com.pelnerix.footpath.auth.AuthManager
import com.pelnerix.footpath.database.ListRepository
import com.pelnerix.footpath.database.RouteRepository
import com.pelnerix.footpath.models.Route
import java.util.Date
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SyncManagerTest {
    private val server = MockWebServer()
    /** "METHOD path body" of each request the backend received. */
    private val received = mutableListOf<String>()

    private fun json(body: String) = MockResponse().setHeader("Content-Type", "application/json").setBody(body)

    @After
    fun tearDown() {
        server.shutdown()
        TestStart.backend(null)
    }

    @Test
    fun localRouteGoesUpAndPagedListsComeDown() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path!!
                val body = request.body.readUtf8()
                synchronized(received) { received.add("${request.method} $path $body") }
                return when {
                    path == "/v2/authenticate" -> json("""{"token":"$TOKEN","firebase":"f"}""")
                    // The backend accepts an uploaded item and answers with it.
                    request.method != "GET" -> json(body)
                    path.startsWith("/v2/lists?") && "page_token=p2" in path ->
                        json("""{"results":[{"id":"list-2","title":"Coast"}],"nextSyncToken":"s9"}""")
                    path.startsWith("/v2/lists?") ->
                        json("""{"results":[{"id":"list-1","title":"Hills"}],"nextPageToken":"p2"}""")
                    else -> json("""{"results":[],"nextSyncToken":"s1"}""")
                }
            }
        }
        server.start()
        TestStart.backend(server)
        val app = TestStart.singletons()
        SyncManager.initialize(app)

        // A route drawn in the editor, saved as the editor saves it.
        val route = Route().apply { name = "Ridge loop"; lastSyncTime = Date() }
        runBlocking { RouteRepository.instance!!.saveRoute(route) }

        // Signing in starts the sync.
        assertEquals(null, runBlocking { AuthManager.instance.login("walker@example.com", "secret") })
        TestStart.idleUntil {
            !SyncManager.instance!!.syncing && runBlocking { ListRepository.instance!!.hasList("list-2") }
        }

        val upload = synchronized(received) { received.single { it.startsWith("POST /v2/routes ") } }
        assertTrue(upload, "\"${route.routeId}\"" in upload && "Ridge loop" in upload)
        // Accepted, the route is no longer waiting to go up.
        assertFalse(runBlocking { RouteRepository.instance!!.unsyncedRoutes() }.any { it.routeId == route.routeId })
        assertTrue(runBlocking { ListRepository.instance!!.hasList("list-1") })
    }

    companion object {
        /** A JWT whose "id" claim names the user. */
        const val TOKEN = "eyJhbGciOiJIUzI1NiIsInR5cCI6IkpXVCJ9.eyJpZCI6IndhbGtlci0xIn0.c2ln"

        @BeforeClass
        @JvmStatic
        fun keyStore() = TestStart.keyStore()
    }
}
