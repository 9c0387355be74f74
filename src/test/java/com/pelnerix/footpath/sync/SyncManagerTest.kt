package com.pelnerix.footpath.sync

import com.pelnerix.footpath.auth.AuthManager
import com.pelnerix.footpath.database.ListRepository
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SyncManagerTest {
    private val server = MockWebServer()

    private fun json(body: String) = MockResponse().setHeader("Content-Type", "application/json").setBody(body)

    @After
    fun tearDown() {
        server.shutdown()
        TestStart.backend(null)
    }

    @Test
    fun signingInBringsDownEveryPageOfLists() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path!!
                return when {
                    path == "/v2/authenticate" -> json("""{"token":"$TOKEN","firebase":"f"}""")
                    path.substringBefore('?') == "/v2/lists" && "page_token=p2" in path ->
                        json("""{"results":[{"id":"list-2","title":"Coast"}],"nextSyncToken":"s9"}""")
                    path.substringBefore('?') == "/v2/lists" ->
                        json("""{"results":[{"id":"list-1","title":"Hills"}],"nextPageToken":"p2"}""")
                    else -> json("""{"results":[],"nextSyncToken":"s1"}""")
                }
            }
        }
        server.start()
        TestStart.backend(server)
        val app = TestStart.singletons()
        SyncManager.initialize(app)

        // Signing in starts the sync.
        assertEquals(null, runBlocking { AuthManager.instance.login("walker@example.com", "secret") })
        TestStart.idleUntil {
            !SyncManager.instance!!.syncing && runBlocking { ListRepository.instance!!.hasList("list-2") }
        }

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
