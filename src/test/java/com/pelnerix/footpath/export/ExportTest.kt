/*
 * Runs each export entry point of ExportDialogFragment's companion on a fixed route or recorded
 * track. The saved bytes are then parsed back with a matching reader: the app's GPX parser, the
 * FIT SDK decoder, a DOM parser for TCX, and plain text for KML and CSV. The fragment already
 * holds a loaded trip, so exports need no server. export calls an entry point with the
 * create-document action, polls until an activity is started for a result, and reads the file
 * named by its title from the app's exports directory. File provider roots are forgotten before
 * each test, so paths from other tests do not carry over.
 */
package com.pelnerix.footpath.export

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.PointF
import android.os.Looper
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity
import com.garmin.fit.CourseMesg
import com.garmin.fit.CourseMesgListener
import com.garmin.fit.CoursePoint
import com.garmin.fit.CoursePointMesg
import com.garmin.fit.CoursePointMesgListener
import com.garmin.fit.Decode
import com.garmin.fit.MesgBroadcaster
import com.garmin.fit.RecordMesg
import com.garmin.fit.RecordMesgListener
import com.garmin.fit.Sport
import com.mapbox.geojson.Point
import com.pelnerix.footpath.R
import com.pelnerix.footpath.gpx.GpxElementParser
import com.pelnerix.footpath.models.ActivityType
import com.pelnerix.footpath.models.Banner
import com.pelnerix.footpath.models.Leg
import com.pelnerix.footpath.models.Maneuver
import com.pelnerix.footpath.models.Route
import com.pelnerix.footpath.models.Track
import com.pelnerix.footpath.models.TrackPoint
import com.pelnerix.footpath.models.TrackSegment
import com.pelnerix.footpath.models.Trip
import java.io.File
import java.util.Date
import javax.xml.parsers.DocumentBuilderFactory
import com.pelnerix.footpath.sync.TestStart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.w3c.dom.Element

/** The export choices of ExportDialogFragment, run as the dialog runs them, saved (CREATE_DOCUMENT). */
@RunWith(RobolectricTestRunner::class)
class ExportTest {
  /**
   * A plain FragmentActivity whose only content is a layout with the progress curtain's id, which
   * the FIT test expects to find hidden after the export.
   */
  private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get().apply {
    setContentView(ConstraintLayout(this).apply { id = R.id.activity_progress_curtain })
  }
  /**
   * Three points at 800, 850 and 900 m; the route below keeps only their positions.
   */
  private val points = listOf(
      Point.fromLngLat(7.5, 46.1, 800.0), Point.fromLngLat(7.51, 46.11, 850.0), Point.fromLngLat(7.52, 46.1, 900.0))
  /**
   * As the app holds a route: its line read back from the stored polyline, without heights, and its
   * elevations as the elevation service gave them, [metres along the line, height].
   */
  private val route = Route().apply {
    name = "Ridge Walk"; activityType = ActivityType.Hiking
    coordinates = points.map { Point.fromLngLat(it.longitude(), it.latitude()) }
    // Distances of 0, 1353 and 2706 m along the line, so the CSV shows 1353 / 1609.344 ≈ 0.84 mi
    // and 2706 / 1609.344 ≈ 1.68 mi.
    screenPoints = listOf(PointF(0f, 800f), PointF(1353f, 850f), PointF(2706f, 900f))
  }
  private val fragment = ExportDialogFragment().apply {
    route = this@ExportTest.route
    // A trip already loaded: loadTripSync asks the server for nothing.
    trip = Trip().apply {
      legs = listOf(Leg().apply {
        points = this@ExportTest.points
        // Weights 3, 3, 1 and 3: the weight-1 continue is the one the FIT, TCX and CSV outputs
        // leave out, and the arrive at 1200 s sets the trip's duration.
        maneuvers = listOf(
            maneuver("depart", "straight", 0, 0.0, 3f, "Head north"),
            maneuver("turn", "right", 1, 600.0, 3f, "Turn right onto Ridge Path"),
            maneuver("continue", "straight", 1, 700.0, 1f, "Keep on"),
            maneuver("arrive", "straight", 2, 1200.0, 3f, "Arrive"))
      })
    }
  }

  /**
   * The shape starts at the maneuver's point index and ends at the next one, clamped to the last
   * point, so index 2 gives 2 and 2.
   */
  private fun maneuver(type: String, modifier: String, index: Int, time: Double, weight: Float, text: String) =
      Maneuver().apply {
        maneuverType = type
        maneuverModifier = modifier
        instruction = text
        timestamp = time
        this.weight = weight
        banner = Banner(null, null, "Ridge Path", null)
        // The maneuver's own point, and the end of its stretch at the next point, as the backend gives them.
        shape = Maneuver.Shape(index, minOf(index + 1, points.lastIndex), 0f, 0f, 0f, null)
      }

  @Before
  fun forgetOtherTestsDataDir() {
    TestStart.forgetFileProviderRoots()
  }

  /** Runs one export and returns the saved file's name and bytes (the file its content Uri names). */
  private fun export(run: (ExportDialogFragment, String, Context, Activity) -> Unit): Pair<String, ByteArray> {
    run(fragment, Intent.ACTION_CREATE_DOCUMENT, activity, activity)
    // Up to 500 rounds of idling plus a 10 ms sleep, at least 5 s in all, which gives the export's
    // background work time to finish.
    repeat(500) {
      shadowOf(Looper.getMainLooper()).idle()
      shadowOf(activity).nextStartedActivityForResult?.let { started ->
        assertEquals(28371, started.requestCode)
        // The suggested file name travels as the intent's title, and the data Uri names the same
        // file under the export provider's exports path.
        val name = started.intent.getStringExtra(Intent.EXTRA_TITLE)!!
        assertEquals("content://com.pelnerix.footpath.providers.export/exports/$name", started.intent.data.toString())
        // The bytes are read from the file the content Uri maps to in the app's files directory.
        return name to File(activity.filesDir, "exports/$name").readBytes()
      }
      Thread.sleep(10)
    }
    throw AssertionError("nothing exported")
  }

  private fun exportText(run: (ExportDialogFragment, String, Context, Activity) -> Unit) =
      export(run).let { (name, bytes) -> name to String(bytes) }

  @Test
  fun routeAsGpxRouteReadsBackWithItsPoints() {
    val (name, bytes) = export(ExportDialogFragment.Companion::exportRouteToGpxRoute)
    assertEquals("Ridge_Walk.gpx", name)
    val file = GpxElementParser().parse(bytes.inputStream())
    assertEquals("Ridge Walk", file.name)
    assertEquals(0, file.tracks.size)
    assertEquals("Ridge Walk", file.routes.single().name)
    val read = file.routes.single().coordinates
    // Positions are compared on longitude and latitude only, since the route's points carry no
    // height.
    assertEquals(points.map { it.coordinates().take(2) }, read.map { it.coordinates().take(2) })
    // At the route's elevations.
    assertEquals(points.map { Math.round(it.altitude()) }, read.map { Math.round(it.altitude()) })
  }

  @Test
  fun routeAsGpxTrackReadsBackAsUntimedRoute() {
    val (_, bytes) = export(ExportDialogFragment.Companion::exportRouteToGpxTrack)
    val file = GpxElementParser().parse(bytes.inputStream())
    assertEquals(0, file.tracks.size)
    assertEquals("Ridge Walk", file.routes.single().name)
    // A trk's points give a route its positions only.
    assertEquals(points.map { it.coordinates().take(2) }, file.routes.single().coordinates.map { it.coordinates() })
  }

  private fun recordedTrack(): Track {
    val start = Date(1_777_622_400_000L) // 2026-05-01T08:00:00Z
    return Track().apply {
      title = "Morning Hike"
      trackPoints.add(TrackSegment().apply {
        // Points are 600,000 ms (10 minutes) apart, so the last is 1,200,000 ms after the start,
        // matching both end times.
        points = this@ExportTest.points.mapIndexed { i, p ->
          TrackPoint(Date(start.time + i * 600_000L), Point.fromLngLat(p.longitude(), p.latitude())).apply { elevation = p.altitude() }
        }.toMutableList()
        startTime = start
        endTime = Date(start.time + 1_200_000L)
      })
      startTime = start
      endTime = Date(start.time + 1_200_000L)
    }
  }

  @Test
  fun trackAsGpxKeepsTimesAndReadsBackAsTrack() {
    val track = recordedTrack()
    // The route is cleared, so the track is what gets exported.
    fragment.route = null
    fragment.track = track
    val (name, text) = exportText(ExportDialogFragment.Companion::exportTrackToGpx)
    assertEquals("Morning_Hike.gpx", name)
    // The second point's time, 10 minutes after the start, written in UTC with a Z suffix.
    assertTrue(text, text.contains("<time>2026-05-01T08:10:00Z</time>"))
    val read = GpxElementParser().parse(text.byteInputStream()).tracks.single()
    assertEquals("Morning Hike", read.title)
    assertEquals(track.startTime, read.startTime)
    assertEquals(track.endTime, read.endTime)
    val original = track.trackPoints.single().points
    val segment = read.trackPoints.single().points
    assertEquals(original.map { it.timestamp }, segment.map { it.timestamp })
    assertEquals(original.map { it.coordinate }, segment.map { it.coordinate })
    assertEquals(original.map { it.elevation }, segment.map { it.elevation })
  }

  @Test
  fun trackAsKmlHasEverySegmentPointRaisedAboveGround() {
    fragment.route = null
    fragment.track = recordedTrack()
    val (name, text) = exportText(ExportDialogFragment.Companion::exportTrackToKml)
    assertEquals("Morning_Hike.kml", name)
    assertTrue(text, text.contains("<name>Morning Hike</name>") && text.contains("<name>Segment 0</name>"))
    // Each height is written 15 m above the point's elevation, so 800.0 becomes 815.0, in
    // lon,lat,alt triples separated by spaces.
    assertTrue(text, text.contains("7.5,46.1,815.0 7.51,46.11,865.0 7.52,46.1,915.0"))
  }

  @Test
  fun routeAsFitCourseDecodesWithTheFitSdk() {
    val courses = mutableListOf<CourseMesg>()
    val records = mutableListOf<RecordMesg>()
    val coursePoints = mutableListOf<CoursePointMesg>()
    val decode = Decode()
    val broadcaster = MesgBroadcaster(decode).apply {
      addListener(CourseMesgListener { courses.add(it) })
      addListener(RecordMesgListener { records.add(it) })
      addListener(CoursePointMesgListener { coursePoints.add(it) })
    }
    val (name, bytes) = export(ExportDialogFragment.Companion::exportRouteToFit)
    assertEquals("Ridge_Walk.fit", name)
    // The decoder passes each message to the broadcaster, which fills the three lists through the
    // listeners above.
    assertTrue(decode.read(bytes.inputStream(), broadcaster, broadcaster))

    assertEquals("Ridge Walk", courses.single().name)
    assertEquals(Sport.HIKING, courses.single().sport)
    // FIT stores positions in semicircles, with 2^31 equal to 180 degrees; values are rounded to
    // five decimals before they are compared with the input.
    val degrees = 180.0 / 2147483648.0
    assertEquals(points.map { it.latitude() }, records.map { Math.round(it.positionLat * degrees * 1e5) / 1e5 })
    assertEquals(points.map { it.longitude() }, records.map { Math.round(it.positionLong * degrees * 1e5) / 1e5 })
    assertEquals(points.map { Math.round(it.altitude()) }, records.map { Math.round(it.altitude.toDouble()) })
    // Records are timed over the trip's 1200 s in proportion to distance.
    assertEquals(1200.0, (records.last().timestamp.timestamp - records.first().timestamp.timestamp).toDouble(), 1.0)
    // Depart, the right turn and arrive, in trip order.
    assertEquals(listOf(CoursePoint.SEGMENT_START, CoursePoint.RIGHT, CoursePoint.SEGMENT_END), coursePoints.map { it.type })
    // The curtain is hidden again once the export ends.
    assertEquals(View.GONE, activity.findViewById<View>(R.id.activity_progress_curtain).visibility)
  }

  @Test
  fun routeAsTcxCourseHasItsTrackpointsAndCoursePoints() {
    val (name, bytes) = export(ExportDialogFragment.Companion::exportRouteToTcx)
    assertEquals("Ridge_Walk.tcx", name)
    val doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(bytes.inputStream())
    fun Element.text(tag: String) = getElementsByTagName(tag).item(0).textContent
    val course = doc.getElementsByTagName("Course").item(0) as Element
    assertEquals("Ridge Walk", course.text("Name"))
    val trackpoints = (0 until doc.getElementsByTagName("Trackpoint").length)
        .map { doc.getElementsByTagName("Trackpoint").item(it) as Element }
    assertEquals(points.map { it.latitude() }, trackpoints.map { it.text("LatitudeDegrees").toDouble() })
    assertEquals(points.map { it.longitude() }, trackpoints.map { it.text("LongitudeDegrees").toDouble() })
    // Times are ISO-8601 instants; first to last spans the arrive's 1200 s.
    val parse = { s: String -> java.time.Instant.parse(s).epochSecond }
    assertEquals(1200.0, (parse(trackpoints.last().text("Time")) - parse(trackpoints.first().text("Time"))).toDouble(), 1.0)
    assertEquals(3, doc.getElementsByTagName("CoursePoint").length)
    // In the schema's order: the course points follow the track.
    val children = (0 until course.childNodes.length).map { course.childNodes.item(it) }.filterIsInstance<Element>()
    // distinct collapses the three CoursePoint elements into one entry, so the list checks only
    // the order in which element kinds appear.
    assertEquals(listOf("Name", "Lap", "Track", "CoursePoint"), children.map { it.tagName }.distinct())
  }

  @Test
  fun routeAsCsvHasOneRowPerCue() {
    val (name, text) = exportText(ExportDialogFragment.Companion::exportRouteToCsv)
    assertEquals("Ridge_Walk.csv", name)
    val rows = text.lines()
    // The header, then the three maneuvers of weight 3 or more.
    assertEquals(4, rows.size)
    // Each cue at its distance from the start.
    assertEquals(listOf("0.00 mi", "0.84 mi", "1.68 mi"), rows.drop(1).map { it.substringBefore(',') })
    // The turn row holds an arrow and ends with the banner's street followed by the instruction,
    // as its last two fields.
    assertTrue(rows[2], rows[2].contains("→") && rows[2].endsWith("Ridge Path,Turn right onto Ridge Path"))
  }
}
