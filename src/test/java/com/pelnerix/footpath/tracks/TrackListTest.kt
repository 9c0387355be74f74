/*
 * Tests the track list on the tracks tab: grouping by week with a summed distance per week,
 * opening a row, deleting a selection through the action mode, and finding a track by title
 * search. Each test seeds its own tracks with TracksTab.start and reads the rows back as text with
 * shown(), where a week header appears as "summary | distance".
 */
package com.pelnerix.footpath.tracks

import androidx.appcompat.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.widget.SearchView
import androidx.appcompat.widget.Toolbar
import com.pelnerix.footpath.R
import com.pelnerix.footpath.sync.TestStart
import com.pelnerix.footpath.tracks.TracksTab.day
import com.pelnerix.footpath.tracks.TracksTab.shown
import com.pelnerix.footpath.tracks.TracksTab.track
import com.pelnerix.footpath.utils.DistanceFormatter
import java.util.Calendar.FEBRUARY
import java.util.Calendar.MARCH
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class TrackListTest {
  @Test
  fun tracksShowUnderTheirWeekAndOpenTheirDetails() {
    // Marked as already saved, which is checked at the end through the hidden Save button.
    val ridge = track("Ridge walk", day(2026, MARCH, 4), 20).apply { isSaved = true }
    val lake = track("Lake loop", day(2026, MARCH, 5), 30)
    val mill = track("Old mill", day(2026, FEBRUARY, 18), 10)
    val activity = TracksTab.start(ridge, mill, lake)
    val distances = DistanceFormatter(RuntimeEnvironment.getApplication())
    // Five rows: two week headers and three tracks.
    TestStart.idleUntil { shown(activity).size == 5 }

    // Newest first; a header per week (Monday to Sunday) with the week's summed distance.
    val rows = shown(activity)
    // 4 and 5 March 2026 are a Wednesday and a Thursday in the week starting Monday 2 March. 18
    // February is a Wednesday in the week starting Monday 16 February. So the rows are header,
    // Lake loop, Ridge walk, header, Old mill.
    assertEquals(listOf("Lake loop", "Ridge walk", "Old mill"), listOf(rows[1], rows[2], rows[4]))
    assertTrue(rows[0], rows[0].startsWith("Mar 2") && rows[0].endsWith(" | " + distances.formatDistance(ridge.stats.distance + lake.stats.distance)))
    assertTrue(rows[3], rows[3].startsWith("Feb 16") && rows[3].endsWith(" | " + distances.formatDistance(mill.stats.distance)))

    TracksTab.open(activity, "Ridge walk")
    assertEquals(ridge.uuid, TracksTab.fragment<TrackDetailsFragment>(activity).track.uuid)
    // Saved already, so it offers no Save.
    assertEquals(View.GONE, activity.findViewById<View>(R.id.track_details_save_button).visibility)
  }

  @Test
  fun aSelectionIsDeletedAfterTheConfirm() {
    val activity = TracksTab.start(track("Ridge walk", day(2026, MARCH, 4)), track("Lake loop", day(2026, MARCH, 5)))

    // A long click starts the action mode with this row selected.
    TracksTab.row(activity, "Ridge walk").performLongClick()
    assertNotNull(activity.actionMode)
    // Delete asks for confirmation first. Nothing is removed until the positive button is clicked.
    activity.actionMode!!.getMenu().performIdentifierAction(R.id.action_delete_tracks, 0)
    TestStart.idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
    (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

    TestStart.idleUntil { "Ridge walk" !in shown(activity) }
    // drop(1) skips the week header. The action mode must have ended after the delete.
    assertEquals(listOf("Lake loop"), shown(activity).drop(1))
    assertNull(activity.actionMode)
  }

  @Test
  fun aTrackIsFoundBySearchingItsTitle() {
    val lake = track("Lake loop", day(2026, MARCH, 5))
    val activity = TracksTab.start(track("Ridge walk", day(2026, MARCH, 4)), lake, track("Old mill", day(2026, FEBRUARY, 18)))
    val menu = activity.findViewById<Toolbar>(R.id.toolbar).menu
    // The toolbar menu is filled asynchronously, so this waits for the search item to exist.
    TestStart.idleUntil { menu.findItem(R.id.action_search_list) != null }

    menu.performIdentifierAction(R.id.action_search_list, 0)
    (menu.findItem(R.id.action_search_list).actionView as SearchView).setQuery("lake", false)
    // The filtered list matches exactly, so no week header is shown during the search.
    TestStart.idleUntil { shown(activity) == listOf("Lake loop") }
    TracksTab.open(activity, "Lake loop")
    assertEquals(lake.uuid, TracksTab.fragment<TrackDetailsFragment>(activity).track.uuid)
  }
}
