package com.pelnerix.footpath.tracks

import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.mapbox.geojson.Point
import com.pelnerix.footpath.MainActivity
import com.pelnerix.footpath.R
import com.pelnerix.footpath.database.TrackRepository
import com.pelnerix.footpath.models.EliteStatus
import com.pelnerix.footpath.models.Track
import com.pelnerix.footpath.models.TrackPoint
import com.pelnerix.footpath.models.TrackSegment
import com.pelnerix.footpath.store.PurchaseManager
import com.pelnerix.footpath.sync.TestStart
import java.util.Calendar
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric

/** What the tracks tab's tests share: tracks in the database, the app started on the tracks tab. */
object TracksTab {
  /** 10:00 local time on the given day. */
  fun day(year: Int, month: Int, date: Int): Date =
      Calendar.getInstance().apply { clear(); set(year, month, date, 10, 0) }.time

  /** A walk of [points] fixes ~44 m apart, ending at [end]. */
  fun track(title: String, end: Date, points: Int = 20) = Track().apply {
    this.title = title
    val start = Date(end.time - (points - 1) * 30_000L)
    trackPoints = mutableListOf(TrackSegment().also { seg ->
      seg.startTime = start
      seg.endTime = end
      seg.points = (0 until points).map { i ->
        TrackPoint(Date(start.time + i * 30_000L), Point.fromLngLat(-122.4 + i * 0.0005, 37.8))
            .also { it.speed = 1.5; it.elevation = 10.0 + i }
      }.toMutableList()
    })
    updateStats()
    generateStats()
  }

  /** Fresh singletons (unpaid) holding [tracks]; the app started and switched to the tracks tab. */
  fun start(vararg tracks: Track): MainActivity {
    val app = TestStart.singletons()
    PurchaseManager.instance = PurchaseManager(app)
    runBlocking { tracks.forEach { TrackRepository.instance!!.saveTrack(it) } }
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    activity.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.trackListFragment
    TestStart.idleUntil { shown(activity).size > tracks.size }
    return activity
  }

  /** The rows of the track list, laid out: a track row as its title, a week header as "summary | distance". */
  fun shown(activity: MainActivity): List<String> {
    val list = activity.findViewById<RecyclerView>(R.id.trackList_recyclerView) ?: return emptyList()
    list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST))
    list.layout(0, 0, 1080, 20000)
    return (0 until list.childCount).map { list.getChildAt(it) }.mapNotNull { row ->
      row.findViewById<TextView>(R.id.track_item_title)?.text?.toString()
          ?: row.findViewById<TextView>(R.id.track_section_summary)?.let {
            "${it.text} | ${row.findViewById<TextView>(R.id.track_section_distance).text}"
          }
    }
  }

  fun row(activity: MainActivity, title: String): View {
    val list = activity.findViewById<RecyclerView>(R.id.trackList_recyclerView)
    return (0 until list.childCount).map { list.getChildAt(it) }
        .first { it.findViewById<TextView>(R.id.track_item_title)?.text?.toString() == title }
  }

  /** Taps the track's row and waits for its details. */
  fun open(activity: MainActivity, title: String) {
    row(activity, title).performClick()
    TestStart.idleUntil { activity.findViewById<TextView>(R.id.track_details_title)?.text?.toString() == title }
  }

  /** A pass for [track] alone: its paid features open, the account stays unpaid. */
  fun passFor(track: Track) {
    PurchaseManager.requireInstance().eliteStatus = EliteStatus(
        null, null, false, false, null, null, false, null, false, emptySet(), setOf(track.uuid), emptyList())
  }

  /** The shown fragment of type [T], searched through every fragment manager of the activity. */
  inline fun <reified T : Fragment> fragment(activity: MainActivity): T =
      all(activity.supportFragmentManager).filterIsInstance<T>().last()

  fun all(fm: FragmentManager): List<Fragment> = fm.fragments.flatMap { listOf(it) + all(it.childFragmentManager) }
}
