package com.pelnerix.footpath.gpx

import java.time.Instant
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GpxElementParserTest {
  private val gpx = """<?xml version="1.0" encoding="UTF-8"?>
<gpx version="1.1" creator="test" xmlns="http://www.topografix.com/GPX/1/1">
 <metadata><name>Weekend</name></metadata>
 <wpt lat="46.2" lon="7.6"><name>Hut</name></wpt>
 <trk><name>Recorded</name><trkseg>
  <trkpt lat="46.1" lon="7.5"><ele>800</ele><time>2026-05-01T08:00:00Z</time></trkpt>
  <trkpt lat="46.11" lon="7.51"><ele>850</ele><time>2026-05-01T08:10:00.500Z</time></trkpt>
  <trkpt lat="46.12" lon="7.52"><time>2026-05-01T08:20:00Z</time></trkpt>
 </trkseg></trk>
 <trk><name>Drawn</name><trkseg><trkpt lat="46.1" lon="7.5"/><trkpt lat="46.2" lon="7.6"/></trkseg></trk>
 <rte><name>Planned</name><rtept lat="46.3" lon="7.7"><ele>900</ele></rtept><rtept lat="46.4" lon="7.8"/></rte>
</gpx>"""

  private fun at(text: String) = Date.from(Instant.parse(text))

  @Test
  fun timedTrksBecomeTracksUntimedTrksAndRtesBecomeRoutes() {
    val file = GpxElementParser().parse(gpx.byteInputStream())
    assertEquals("Weekend", file.name)
    assertEquals("Hut", file.waypoints.single().name)

    val track = file.tracks.single()
    assertEquals("Recorded", track.title)
    assertEquals(at("2026-05-01T08:00:00Z"), track.startTime)
    assertEquals(at("2026-05-01T08:20:00Z"), track.endTime)
    val points = track.trackPoints.single().points
    assertEquals(listOf(at("2026-05-01T08:00:00Z"), at("2026-05-01T08:10:00.500Z"), at("2026-05-01T08:20:00Z")),
        points.map { it.timestamp })
    assertEquals(listOf(800.0, 850.0, 0.0), points.map { it.elevation })

    assertEquals(listOf("Drawn", "Planned"), file.routes.map { it.name })
    assertEquals(listOf(46.3, 46.4), file.routes[1].coordinates.map { it.latitude() })
    assertEquals(900.0, file.routes[1].coordinates[0].altitude(), 0.0)
  }
}
