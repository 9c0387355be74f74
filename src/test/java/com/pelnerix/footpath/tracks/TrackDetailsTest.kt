package com.pelnerix.footpath.tracks

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.pelnerix.footpath.R
import com.pelnerix.footpath.auth.AuthManager
import com.pelnerix.footpath.routes.SaveTrackDialogFragment
import com.pelnerix.footpath.sync.SyncManagerTest
import com.pelnerix.footpath.sync.TestStart
import com.pelnerix.footpath.tracks.TracksTab.day
import com.pelnerix.footpath.tracks.TracksTab.shown
import com.pelnerix.footpath.tracks.TracksTab.track
import java.util.Calendar.MARCH
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TrackDetailsTest {
  @Test
  fun aSignedInUserEditsTheTitleAndItIsSaved() {
    val activity = TracksTab.start(track("Ridge walk", day(2026, MARCH, 4)))
    AuthManager.instance.preferences.edit().putString("authToken", SyncManagerTest.TOKEN).commit()
    TracksTab.open(activity, "Ridge walk")

    activity.findViewById<View>(R.id.track_details_title_container).performClick()
    TestStart.idleUntil { TracksTab.fragment<SaveTrackDialogFragment>(activity).view?.findViewById<View>(R.id.save_route_save_button) != null }
    val dialog = TracksTab.fragment<SaveTrackDialogFragment>(activity).requireView()
    dialog.findViewById<EditText>(R.id.save_route_edit_title).setText("  Summit push ")
    dialog.findViewById<View>(R.id.save_route_save_button).performClick()
    TestStart.idleUntil { activity.findViewById<TextView>(R.id.track_details_title).text.toString() == "Summit push" }

    // Saved: the list, read again from the database, shows the new title.
    activity.onBackPressedDispatcher.onBackPressed()
    TestStart.idleUntil { "Summit push" in shown(activity) }
    assertEquals(listOf("Summit push"), shown(activity).drop(1))
  }

  companion object {
    @BeforeClass
    @JvmStatic
    fun keyStore() = TestStart.keyStore()
  }
}
