/*
 * Parses one route body and one track body in the server's shape through the models' jsonAdapter
 * and checks that server keys land on the app's differently named fields. Each model is then
 * written back, and assertSurvives requires every sent key to return with its value. It walks the
 * sent object recursively, so nested objects such as stats, place and the segments array are
 * compared field by field.
 */
package com.pelnerix.footpath.models

import com.pelnerix.footpath.api.jsonAdapter
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A route and a track as the server sends them, read through the models' adapters and written back. */
@RunWith(RobolectricTestRunner::class)
class ServerJsonTest {
  private val polyline = "_p~iF~ps|U_ulLnnqC_mqNvxq`@"

  /** Every key of [sent] comes back in [written] with the same value (numbers compared as numbers). */
  private fun assertSurvives(sent: JSONObject, written: JSONObject, path: String = "") {
    // Only keys of the sent side are visited, and the path prefix builds failure labels such as
    // "stats.speed.max" or "segments[1].polyline".
    for (key in sent.keys()) {
      val a = sent.get(key)
      val b = written.opt(key)
      when {
        a is JSONObject -> assertSurvives(a, b as JSONObject, "$path$key.")
        // Each array element is compared as an object, matched by its index.
        a is JSONArray -> for (i in 0 until a.length())
          assertSurvives(a.getJSONObject(i), (b as JSONArray).getJSONObject(i), "$path$key[$i].")
        // Numbers compare as doubles within 1e-9, so an Integer 4 sent for processingVersion and a
        // 4.0 written back still match.
        a is Number -> assertEquals("$path$key", a.toDouble(), (b as Number).toDouble(), 1e-9)
        else -> assertEquals("$path$key", a, b)
      }
    }
  }

  @Test
  fun routeReadsAndWritesServerFields() {
    val json = """{"id":"r-1","title":"Oak ridge","notes":"steep","userId":"u-7",
      "activityType":"hiking","routeType":"loop","isSaved":true,
      "createdAt":"2024-05-01T10:00:00.000Z","updatedAt":"2024-05-02T11:30:00.000Z",
      "acceptedAt":"2024-05-03T08:15:00.000Z","unknownKey":[1,2],
      "geometry":{"polyline":"$polyline","elevations":"??_ibE_ibE"},
      "stats":{"distance":1234.5,"ascent":88.5,"descent":77.25,"ascentDistance":400.5,"descentDistance":350.5},
      "place":{"locality":"Bern","country":"CH"}}"""

    val route = Route.jsonAdapter.fromJson(json)!!

    // The server's id, title and notes land on routeId, name and description.
    assertEquals("r-1", route.routeId)
    assertEquals("Oak ridge", route.name)
    assertEquals("steep", route.description)
    assertEquals("u-7", route.userId)
    assertEquals(ActivityType.Hiking, route.activityType)
    assertEquals(RouteType.Loop, route.routeType)
    assertEquals(true, route.isSaved)
    // acceptedAt's ISO string is read as UTC into epoch milliseconds.
    assertEquals(1714724100000L, route.acceptedAt!!.time)
    assertEquals(null, route.deletedAt)
    assertEquals(1234.5, route.elevationStats.distance, 0.0)
    assertEquals("Bern", route.place.locality)
    // The encoded polyline is expected to give three points, the first at latitude 38.5 and
    // longitude -120.2.
    assertEquals(3, route.coordinates.size)
    assertEquals(38.5, route.coordinates.first().latitude(), 1e-9)
    assertEquals(-120.2, route.coordinates.first().longitude(), 1e-9)

    // unknownKey is left out of the expected keys because the model has no field to write it back
    // from.
    val sent = JSONObject(json).apply { remove("unknownKey") }
    assertSurvives(sent, JSONObject(Route.jsonAdapter.toJson(route)))
  }

  @Test
  fun trackReadsAndWritesServerFields() {
    val json = """{"id":"t-1","title":"Morning ride","notes":"windy","userId":"u-7","routeId":"r-1",
      "activityType":"cycling","routeType":"out_and_back","isSaved":true,"userEntered":true,
      "processingVersion":4,"originalFileUrl":"https://files.example/t-1.fit",
      "startTimestamp":"2024-05-01T07:00:00.000Z","endTimestamp":"2024-05-01T08:30:00.000Z",
      "createdAt":"2024-05-01T09:00:00.000Z","updatedAt":"2024-05-01T09:05:00.000Z",
      "polylines":"$polyline,$polyline",
      "segments":[{"startTimestamp":"2024-05-01T07:00:00.000Z","endTimestamp":"2024-05-01T07:40:00.000Z","polyline":"$polyline"},
        {"startTimestamp":"2024-05-01T07:50:00.000Z","endTimestamp":"2024-05-01T08:30:00.000Z","polyline":"$polyline"}],
      "stats":{"distance":25000.5,"duration":5400.5,"movingDuration":5000.5,"ascent":310.5,
        "calories":640.5,"speed":{"max":12.5,"min":0.5,"q1":4.5,"q2":5.5,"q3":6.5}},
      "place":{"street":"Main St","admin":"BE"}}"""

    val track = Track.jsonAdapter.fromJson(json)!!

    assertEquals("t-1", track.uuid)
    assertEquals("Morning ride", track.title)
    // Here title stays title while notes goes to trackName, and processingVersion and
    // originalFileUrl go to formatVersion and rawDataRemoteUrl.
    assertEquals("windy", track.trackName)
    assertEquals("u-7", track.userId)
    assertEquals("r-1", track.routeId)
    assertEquals(ActivityType.Cycling, track.activity)
    assertEquals(RouteType.OutAndBack, track.type)
    assertEquals(true, track.isSaved)
    assertEquals(true, track.isUserEntered)
    assertEquals(4, track.formatVersion)
    assertEquals("https://files.example/t-1.fit", track.rawDataRemoteUrl)
    // The start and end timestamps are 90 minutes apart: 90 × 60,000 = 5,400,000 ms.
    assertEquals(5400000L, track.endTime!!.time - track.startTime!!.time)
    // The comma in polylines splits it into two paths, each the same three-point line the route
    // test reads.
    assertEquals(2, track.paths.size)
    assertEquals(3, track.paths[1].size)
    assertEquals(25000.5, track.stats.distance, 0.0)
    assertEquals(5000.5, track.stats.movingDuration, 0.0)
    assertEquals(12.5, track.stats.speed.max!!, 0.0)
    assertEquals("Main St", track.place.street)

    assertSurvives(JSONObject(json), JSONObject(Track.jsonAdapter.toJson(track)))
  }
}
