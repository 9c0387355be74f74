package com.pelnerix.footpath.routes

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import com.mapbox.geojson.Point
import com.pelnerix.footpath.MainActivity
import com.pelnerix.footpath.api.ElevationService
import com.pelnerix.footpath.api.RoutingService
import com.pelnerix.footpath.api.SearchService
import com.pelnerix.footpath.database.RouteRepository
import com.pelnerix.footpath.models.Route
import com.pelnerix.footpath.sync.SyncManagerTest
import com.pelnerix.footpath.sync.TestStart
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

/**
 * What the route details, editor, cue sheet and search tests share: the app started from
 * MainActivity on fresh singletons, its backend answered by a MockWebServer.
 */
object AppUnderTest {
  /** "METHOD path" of each request the backend received. */
  val received = mutableListOf<String>()

  private fun json(body: String) = MockResponse().setHeader("Content-Type", "application/json").setBody(body)

  /** Routing echoes the drawn line, and an uploaded route comes back; a trip has a left turn and the finish. */
  private val answers = object : Dispatcher() {
    override fun dispatch(request: RecordedRequest): MockResponse {
      val path = request.path!!
      synchronized(received) { received.add("${request.method} $path") }
      val body = request.body.readUtf8()
      val polyline = body.takeIf { it.startsWith("{") }?.let { JSONObject(it).optString("polyline") }
      fun maneuver(title: String, index: Int) = """{"banner":{"title":"$title","prompt":"$title"},"instruction":"$title",
        "maneuverType":"turn","maneuverModifier":"left","weight":5,"timestamp":0,
        "shape":{"beginShapeIndex":$index,"endShapeIndex":$index,"beginHeading":0,"endHeading":0,"turnAngle":0}}"""
      return when (path.substringBefore('?')) {
        "/v2/authenticate" -> json("""{"token":"${SyncManagerTest.TOKEN}","firebase":"f"}""")
        "/v2/routes" -> json(body)
        "/v2/routing/snap" -> json("""{"polyline":${JSONObject.quote(polyline)}}""")
        "/v2/routing/attributes" -> json("""{"title":"Ridge Walk"}""")
        "/v2/elevations" -> json("""{"elevations":[[0,410],[1,425]]}""")
        "/v2/routing/guidance" -> json("""{"legs":[{"shape":${JSONObject.quote(polyline)},
          "maneuvers":[${maneuver("Turn left onto Hill Lane", 0)},${maneuver("Arrive", 1)}]}]}""")
        "/v2/search/autocomplete" -> json("""{"results":[{"id":"p1","matches":[],"components":["Lake Park","Bern"]}],"source":0}""")
        "/v2/search/details" -> json("""{"result":{"id":"p1","name":"Lake Park","address":"Bern","categories":[],
          "components":[],"geometry":{"coordinates":[7.45,46.95]}},"source":0}""")
        else -> MockResponse().setResponseCode(404)
      }
    }
  }

  /** Points the app's clients at [server] (null: their default hosts); each builds its client on first use. */
  fun backend(server: MockWebServer?) {
    TestStart.backend(server)
    for (service in listOf(RoutingService::class.java, ElevationService::class.java)) {
      service.getDeclaredField("sharedInstance").apply { isAccessible = true }.set(null, null)
    }
    // SearchService holds its one instance in a lazy: put a freshly built one there.
    val lazy = SearchService::class.java.getDeclaredField("sharedInstance\$delegate").apply { isAccessible = true }.get(null)
    lazy.javaClass.getDeclaredField("_value").apply { isAccessible = true }.set(lazy, SearchService())
  }

  fun start(server: MockWebServer): MainActivity {
    synchronized(received) { received.clear() }
    server.dispatcher = answers
    server.start()
    backend(server)
    TestStart.singletons()
    run = Robolectric.buildActivity(MainActivity::class.java).setup()
    return run.get().also { ShadowLooper.idleMainLooper() }
  }

  /** The started activity's controller, to recreate it. */
  lateinit var run: ActivityController<MainActivity>

  fun stop(server: MockWebServer) {
    server.shutdown()
    backend(null)
  }

  /** A route saved as the editor saves it. */
  fun savedRoute(title: String) = Route().apply {
    name = title
    coordinates = listOf(Point.fromLngLat(7.44, 46.95), Point.fromLngLat(7.46, 46.95))
    runBlocking { RouteRepository.instance!!.saveRoute(this@apply) }
  }

  /** A finger's tap at (x, y) on [view], confirmed once the double-tap time has passed. */
  fun tap(view: View, x: Float, y: Float) {
    val time = SystemClock.uptimeMillis()
    for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
      view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0))
    }
    ShadowLooper.idleMainLooper(ViewConfiguration.getDoubleTapTimeout() + 10L, TimeUnit.MILLISECONDS)
  }
}
