/*
 * Tests the track details screen under Robolectric. Each test seeds fresh singletons and tracks
 * through TracksTab.start, opens one track by tapping its row, then checks one thing: editing the
 * title, handing the track to a 3D viewer, the width of the stats graph, or moving to the editor.
 * Asynchronous UI work is awaited by polling the main looper with TestStart.idleUntil until a
 * condition holds. Paid features are reached by giving a pass for the one track with
 * TracksTab.passFor. The 3D map test first checks the unpaid path, then the paid one.
 */
package com.pelnerix.footpath.tracks

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.pelnerix.footpath.MainActivity
import com.pelnerix.footpath.R
import com.pelnerix.footpath.api.saveRawSegments
import com.pelnerix.footpath.auth.AuthManager
import com.pelnerix.footpath.editor.EditorFragment
import com.pelnerix.footpath.lists.Screens
import com.pelnerix.footpath.routes.SaveTrackDialogFragment
import com.pelnerix.footpath.store.PremiumFeature
import com.pelnerix.footpath.store.PurchaseActivity
import com.pelnerix.footpath.sync.SyncManagerTest
import com.pelnerix.footpath.sync.TestStart
import com.pelnerix.footpath.tracks.TracksTab.day
import com.pelnerix.footpath.tracks.TracksTab.shown
import com.pelnerix.footpath.tracks.TracksTab.track
import java.util.Calendar.MARCH
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class TrackDetailsTest {
  @Test
  fun aSignedInUserEditsTheTitleAndItIsSaved() {
    // track() makes 20 fixes 30 s apart, ending at 10:00 on 4 March 2026.
    val activity = TracksTab.start(track("Ridge walk", day(2026, MARCH, 4)))
    // commit writes synchronously, so the token is stored before the details open.
    AuthManager.instance.preferences.edit().putString("authToken", SyncManagerTest.TOKEN).commit()
    // A lambda, so each poll reads the bottom navigation's current sheet state again.
    val menu = { BottomSheetBehavior.from(activity.findViewById<View>(R.id.bottom_navigation)).state }
    TracksTab.open(activity, "Ridge walk")
    // The details hide the bottom navigation; back on the list, it shows again.
    TestStart.idleUntil { menu() == BottomSheetBehavior.STATE_HIDDEN }

    activity.findViewById<View>(R.id.track_details_title_container).performClick()
    // The dialog is shown asynchronously. Until its view has the save button, requireView on the
    // next line would throw.
    TestStart.idleUntil { TracksTab.fragment<SaveTrackDialogFragment>(activity).view?.findViewById<View>(R.id.save_route_save_button) != null }
    val dialog = TracksTab.fragment<SaveTrackDialogFragment>(activity).requireView()
    // The title is typed with spaces around it. The check below expects "Summit push", so the
    // title is stored trimmed.
    dialog.findViewById<EditText>(R.id.save_route_edit_title).setText("  Summit push ")
    dialog.findViewById<View>(R.id.save_route_save_button).performClick()
    TestStart.idleUntil { activity.findViewById<TextView>(R.id.track_details_title).text.toString() == "Summit push" }

    // Saved: the list, read again from the database, shows the new title.
    activity.onBackPressedDispatcher.onBackPressed()
    // This waits for the list to show the new title before checking that the bottom navigation is
    // expanded again.
    TestStart.idleUntil { "Summit push" in shown(activity) }
    TestStart.idleUntil { menu() == BottomSheetBehavior.STATE_EXPANDED }
    // drop(1) skips the week header, which shown() returns first. "Ridge walk" must no longer be
    // listed.
    assertEquals(listOf("Summit push"), shown(activity).drop(1))
  }

  @Test
  fun the3dMapButtonHandsTheTrackAsKmlToTheViewerBehindItsGate() {
    val walk = track("Ridge walk", day(2026, MARCH, 4))
    val activity = TracksTab.start(walk)
    walk.saveRawSegments(activity) // the recorded points, as the recorder stores them
    TracksTab.open(activity, "Ridge walk")
    val details = TracksTab.fragment<TrackDetailsFragment>(activity)
    // Summaries are set once the details have loaded the track, so trackPoints below holds the
    // stored segment.
    TestStart.idleUntil { details.model.summaries.value != null }
    // Read back and smoothed for the screen: its fixes between its start and end, however often the screen reads them.
    val loaded = details.track.trackPoints.single()
    // The expected list is startTime, then each fix, then endTime. For a track from track(), whose
    // first fix is at startTime and last at endTime, those two times each appear twice.
    assertEquals(listOf(loaded.startTime) + loaded.points.map { it.timestamp } + loaded.endTime, loaded.trackPoints().map { it.timestamp })
    // Each tap first clears recorded launches, so nextStartedActivity is the intent from this tap
    // alone. Idling runs the click's posted work.
    fun tap3dMap(): Intent {
      shadowOf(activity).clearNextStartedActivities()
      activity.findViewById<View>(R.id.track_details_3d_map_button).performClick()
      ShadowLooper.idleMainLooper()
      return shadowOf(activity).nextStartedActivity
    }

    // With no pass, the tap opens the purchase screen and passes Maps3d under the "elite_feature"
    // extra.
    val purchase = tap3dMap()
    assertEquals(PurchaseActivity::class.java.name, purchase.component!!.className)
    assertEquals(PremiumFeature.Maps3d, purchase.getSerializableExtra("elite_feature"))

    // A pass for this track, and a 3D viewer installed.
    TracksTab.passFor(walk)
    // A package with a launcher activity, so the view intent can name that exact component.
    val earth = ComponentName("com.google.earth", "com.google.earth.EarthActivity")
    shadowOf(activity.packageManager).apply {
      installPackage(PackageInfo().apply { packageName = earth.packageName; applicationInfo = ApplicationInfo().apply { packageName = earth.packageName } })
      addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(earth.packageName),
          ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = earth.packageName; name = earth.className } })
    }
    // The cache is cleared just before the export, so the content URI is resolved against this
    // test's files directory and openInputStream below can read it.
    TestStart.forgetFileProviderRoots()
    val view = tap3dMap()
    assertEquals(earth, view.component)
    assertEquals(Intent.ACTION_VIEW, view.action)
    assertEquals("application/vnd.google-earth.kml+xml", view.type)
    // The file name is the title with its space turned into an underscore.
    assertEquals("content://com.pelnerix.footpath.providers.export/exports/Ridge_walk.kml", view.data.toString())
    val kml = activity.contentResolver.openInputStream(view.data!!)!!.reader().readText()
    assertTrue(kml, "<name>Ridge walk</name>" in kml)
    // Stored to 5 decimals; compared to 4.
    fun round(v: Double) = Math.round(v * 1e4) / 1e4
    // KML lists space-separated "lon,lat[,alt]" tuples. take(2) drops any altitude so only
    // position is compared.
    val line = Regex("<coordinates>(.*?)</coordinates>").find(kml)!!.groupValues[1].trim().split(" ")
    assertEquals(walk.trackPoints.single().points.map { listOf(round(it.coordinate.longitude()), round(it.coordinate.latitude())) },
        line.map { it.split(",").take(2).map { v -> round(v.toDouble()) } })
  }

  @Test
  fun theStatsGraphIsLaidOutAtTheWidthThatItsDurationGives() {
    // "Lookout" has points = 1, so its start equals its end, 10:00 on 5 March: one fix and zero
    // duration.
    val activity = TracksTab.start(track("Ridge walk", day(2026, MARCH, 4)), track("Lookout", day(2026, MARCH, 5), points = 1))
    TracksTab.open(activity, "Ridge walk")
    val graph = activity.findViewById<View>(R.id.track_stats_graph_view)
    // This waits until a width is set and layout has run. The laid-out width must then match the
    // requested width.
    Screens.idleUntil { graph.layoutParams.width > 0 && !graph.isLayoutRequested }
    assertEquals(graph.layoutParams.width, graph.width)

    // A single fix: no duration, no distance, no width.
    activity.onBackPressedDispatcher.onBackPressed()
    TestStart.idleUntil { "Lookout" in shown(activity) }
    TracksTab.open(activity, "Lookout")
    val still = TracksTab.fragment<TrackDetailsFragment>(activity).requireView().findViewById<View>(R.id.track_stats_graph_view)
    // >= 0 because the expected width is 0.
    Screens.idleUntil { still.layoutParams.width >= 0 && !still.isLayoutRequested }
    assertEquals(0, still.width)
  }

  @Test
  fun editAsRouteOpensTheEditorWithTheTracksPoints() {
    val walk = track("Ridge walk", day(2026, MARCH, 4))
    val activity = TracksTab.start(walk)
    // Editing is behind a pass for this track.
    TracksTab.passFor(walk)
    TracksTab.open(activity, "Ridge walk")
    // The map's points, flattened across paths. There must be more than one, so the editor
    // comparison is not trivial.
    val shown = TracksTab.fragment<TrackDetailsFragment>(activity).track.paths.flatten()
    assertTrue(shown.size > 1)

    activity.findViewById<View>(R.id.track_details_edit_button).performClick()
    ShadowLooper.idleMainLooper()
    // After the tap, navigation must be on the editor, holding the same points in the same order.
    assertEquals(R.id.editorFragment, MainActivity.getNavController(activity)!!.currentDestination!!.id)
    assertEquals(shown, TracksTab.fragment<EditorFragment>(activity).modelFor.points)
  }
}
