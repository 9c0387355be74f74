/*
 * Drives the map settings screen of one seeded track through Robolectric and checks that each
 * choice reaches the app. Every test opens the track's details, taps the map settings button and
 * works inside the returned dialog view. The units picker changes the distance text on the details
 * screen. The activity list stores its pick where ActivityType.getSelected reads it. A badged
 * basemap turns the preview button into an unlock button that starts the purchase screen.
 */
package com.pelnerix.footpath.map_settings

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.pelnerix.footpath.MainActivity
import com.pelnerix.footpath.R
import com.pelnerix.footpath.models.ActivityType
import com.pelnerix.footpath.store.PremiumFeature
import com.pelnerix.footpath.store.PurchaseActivity
import com.pelnerix.footpath.sync.TestStart
import com.pelnerix.footpath.tracks.TracksTab
import com.pelnerix.footpath.tracks.TracksTab.day
import com.pelnerix.footpath.tracks.TracksTab.track
import java.util.Calendar.MARCH
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The map settings dialog, opened from a track's details. */
@RunWith(RobolectricTestRunner::class)
class MapSettingsTest {
  private val activity = TracksTab.start(track("Ridge walk", day(2026, MARCH, 4), 40))

  /**
   * Waits on the MapSettingsFragment's view but returns the root of MapSettingsDialogFragment,
   * which the tests search for the buttons and lists.
   */
  private fun openSettings(): View {
    TracksTab.open(activity, "Ridge walk")
    activity.findViewById<View>(R.id.track_details_map_settings_button).performClick()
    TestStart.idleUntil { TracksTab.fragment<MapSettingsFragment>(activity).view != null }
    return TracksTab.fragment<MapSettingsDialogFragment>(activity).requireView()
  }

  private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

  @Test
  fun theChosenUnitsChangeTheDistancesShown() {
    val settings = openSettings()
    assertTrue(activity.text(R.id.track_details_distance), activity.text(R.id.track_details_distance).endsWith(" mi"))

    settings.findViewById<View>(R.id.map_settings_button_units).performClick()
    // The units choice opens as an AlertDialog list, and row position 1 is the one expected to
    // switch to metric, which the button then shows as the units_metric label.
    TestStart.idleUntil { ShadowDialog.getLatestDialog() is AlertDialog }
    (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
    TestStart.idleUntil { activity.text(R.id.track_details_distance).endsWith(" km") }
    assertEquals(activity.getString(R.string.units_metric), settings.findViewById<TextView>(R.id.map_settings_button_units).text.toString())
  }

  @Test
  fun anActivityPickedFromItsListIsSelected() {
    val settings = openSettings()
    settings.findViewById<View>(R.id.map_settings_button_activity).performClick()
    // The list fills only after the click's work runs, and while it is not yet inflated the lookup
    // gives null, which counts as zero children.
    TestStart.idleUntil { (settings.findViewById<RecyclerView>(R.id.activity_type_recyclerview)?.childCount ?: 0) > 0 }
    val list = settings.findViewById<RecyclerView>(R.id.activity_type_recyclerview)
    val cycling = activity.getString(ActivityType.Cycling.labelRes!!)
    (0 until list.childCount).map { list.getChildAt(it) }
        .first { it.findViewById<TextView>(R.id.list_title)?.text == cycling }.performClick()
    TestStart.idleUntil { true }
    assertEquals(ActivityType.Cycling, ActivityType.getSelected(activity))
    assertEquals(cycling, settings.findViewById<TextView?>(R.id.map_settings_button_activity)?.text?.toString())
  }

  @Test
  fun aLockedBasemapOpensThePurchaseScreenWhileUnpaid() {
    val settings = openSettings()
    settings.findViewById<View>(R.id.map_settings_button_basemap).performClick()
    TestStart.idleUntil { settings.findViewById<RecyclerView>(R.id.map_basemap_recyclerview)?.adapter != null }
    val basemaps = settings.findViewById<RecyclerView>(R.id.map_basemap_recyclerview)
    // RecyclerView only makes views for rows that fit its laid-out size, so a pass at 1080 px wide
    // and up to 20000 px tall gives every basemap row a child view to search for the visible elite
    // badge.
    basemaps.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST))
    basemaps.layout(0, 0, 1080, 20000)
    (0 until basemaps.childCount).map { basemaps.getChildAt(it) }
        .first { it.findViewById<View>(R.id.map_basemap_elite_badge)?.visibility == View.VISIBLE }
        .performClick()

    TestStart.idleUntil { settings.findViewById<Button>(R.id.map_preview_button) != null }
    val button = settings.findViewById<Button>(R.id.map_preview_button)
    assertEquals(activity.getString(R.string.map_preview_button_unlock), button.text.toString())
    button.performClick()
    // nextStartedActivity is the intent Robolectric recorded for the button's start call, and its
    // "elite_feature" extra must name PremiumMaps.
    val started = shadowOf(activity).nextStartedActivity
    assertEquals(PurchaseActivity::class.java.name, started.component!!.className)
    assertEquals(PremiumFeature.PremiumMaps, started.getSerializableExtra("elite_feature"))
  }
}
