/*
 * Feeds a GPX file to MainActivity as the Settings picker's result and checks how the import
 * divides it. The timed trk becomes a stored track with its points, and the untimed trk and the
 * rte become routes of a new list. The test writes the GPX text into the activity's files dir and
 * passes it as a file Uri. It then waits for the choice dialog and for the list screen, presses
 * the dialog's positive button, and polls the database for the track.
 */
package com.pelnerix.footpath.gpx

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import com.pelnerix.footpath.MainActivity
import com.pelnerix.footpath.api.loadRawSegments
import com.pelnerix.footpath.database.AppDatabaseHolder
import com.pelnerix.footpath.lists.Screens
import com.pelnerix.footpath.models.Track
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Settings' GPX picker result (request 10002) handled by MainActivity. */
@RunWith(RobolectricTestRunner::class)
class GpxImportTest {
  /**
   * The three parts each take one path: Lake Walk has two points with times, Drawn has points
   * without times, and Planned is a route, so one file covers both the track and the route import.
   */
  private val gpx = """<?xml version="1.0" encoding="UTF-8"?>
<gpx version="1.1" creator="test" xmlns="http://www.topografix.com/GPX/1/1"><trk><name>Lake Walk</name><trkseg>
<trkpt lat="46.1" lon="7.5"><time>2026-05-01T08:00:00Z</time></trkpt>
<trkpt lat="46.11" lon="7.51"><time>2026-05-01T08:10:00Z</time></trkpt>
</trkseg></trk>
<trk><name>Drawn</name><trkseg><trkpt lat="46.1" lon="7.5"/><trkpt lat="46.2" lon="7.6"/></trkseg></trk>
<rte><name>Planned</name><rtept lat="46.3" lon="7.7"/><rtept lat="46.4" lon="7.8"/></rte></gpx>"""

  /**
   * Makes up to 500 tries, each idling the main looper and then sleeping 10 ms, so it fails after
   * about five seconds; a null from what means not yet.
   */
  private fun <T> await(what: () -> T?): T {
    repeat(500) {
      shadowOf(Looper.getMainLooper()).idle()
      what()?.let { return it }
      Thread.sleep(10)
    }
    throw AssertionError("timed out")
  }

  @Test
  fun pickedGpxFileIsSavedAsTracksAndItsUntimedTrkAndRteAsRoutesOfANewList() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val file = File(activity.filesDir, "Lake.gpx").apply { writeText(gpx) }
    shadowOf(activity).callOnActivityResult(10002, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))

    val choice = await { ShadowDialog.getLatestDialog() as? AlertDialog }
    // The new list opens with the trk without times and the rte as its routes.
    Screens.idleUntil { Screens.titles(Screens.screen(activity)).sorted() == listOf("Drawn", "Planned") }
    choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    // The tracks list reads the tracks table.
    val db = AppDatabaseHolder.instance!!.database.openHelper.readableDatabase
    // Only the id column is read, and it is set as the uuid of a fresh Track, which is the only
    // field this test gives loadRawSegments.
    val track = await { db.query("SELECT id FROM tracks WHERE title = ?", arrayOf("Lake Walk")).use { if (it.moveToFirst()) Track().apply { uuid = it.getString(0) } else null } }
    // Its points, where track details, export and sync read them.
    assertEquals(2, track.loadRawSegments(activity).sumOf { it.points.size })
  }
}
