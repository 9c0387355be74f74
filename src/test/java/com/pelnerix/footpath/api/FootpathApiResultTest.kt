/*
 * Checks how FootpathApiRepository turns HTTP answers into the ApiResult its callers read. Each
 * test gets a fresh MockWebServer URL through the "footpath.baseUrl" system property and a new
 * repository. It queues one response and then checks the request path together with either the
 * decoded value or the decoded error.
 */
package com.pelnerix.footpath.api

import com.pelnerix.footpath.api.responses.ErrorReason
import com.pelnerix.footpath.api.responses.ErrorResponse
import com.pelnerix.footpath.models.ActivityType
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A backend call answered on loopback (reached through "footpath.baseUrl") as the ApiResult callers read. */
@RunWith(RobolectricTestRunner::class)
class FootpathApiResultTest {
  private val server = MockWebServer()

  // A new repository per test: the shared instance keeps the address of the first server it met.
  private lateinit var api: FootpathApiRepository

  @Before
  fun pointAtServer() {
    server.start()
    // Must be set before the repository below is constructed, since the repository keeps the
    // address it meets first.
    System.setProperty("footpath.baseUrl", server.url("/").toString())
    api = FootpathApiRepository()
  }

  @After
  fun stop() {
    System.clearProperty("footpath.baseUrl")
    server.shutdown()
  }

  @Test
  fun routeIsASuccess() = runBlocking {
    server.enqueue(MockResponse().setBody("""{"id":"r-1","title":"Oak ridge","activityType":"hiking"}"""))

    // The result destructures into value and error, and for a success the error half is null.
    val (route, error) = api.getRoute("r-1")

    assertEquals("/v2/routes/r-1", server.takeRequest().path)
    assertEquals("Oak ridge", route!!.name)
    assertEquals(ActivityType.Hiking, route.activityType)
    assertNull(error)
  }

  @Test
  fun serverErrorIsAFailureWithItsCodeAndMessage() = runBlocking {
    // A 404 with an error body must become a Failure carrying the decoded ErrorResponse. Its
    // nested "errors" object maps each field name to an ErrorReason.
    server.enqueue(MockResponse().setResponseCode(404)
      .setBody("""{"code":404,"error":"Route not found","errors":{"id":{"msg":"unknown"}}}"""))

    val result = api.getRoute("gone")

    assertEquals(ErrorResponse(404, "Route not found", mapOf("id" to ErrorReason("unknown"))),
      (result as Failure).failureValue)
    // get() on a Failure gives null rather than throwing.
    assertNull(result.get())
  }
}
