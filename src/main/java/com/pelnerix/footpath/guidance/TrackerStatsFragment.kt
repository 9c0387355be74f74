/*
 * Shows live tracking stats (elapsed time, distance, speed, sun time, elevation) and a guidance
 * card, and redraws them all through updateStats. That one method reads from two activity-scoped
 * view models and writes into the views. It runs once a second from a Timer that exists only
 * between onResume and onPause, on every TrackManager location change, and once when the view is
 * created. The card shows a compass prompt when there is a discontinuity or the user is off-route,
 * shows the current maneuver when one exists, and is hidden otherwise.
 */
package com.pelnerix.footpath.guidance

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.pelnerix.footpath.R
import com.pelnerix.footpath.analytics.Analytics
import com.pelnerix.footpath.ui.ClickCallback
import com.pelnerix.footpath.ui.DoubleClickListener
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import timber.log.Timber

class TrackerStatsFragment : Fragment(R.layout.fragment_tracker_stats) {
    private val trackerViewModel: StatsViewModel by activityViewModels()
    private val guidanceViewModel: GuidanceViewModel by activityViewModels()
    /**
     * Non-null only while resumed; onResume makes a new Timer each time, so onPause must cancel
     * the old one or ticks from both would pile up.
     */
    private var statsTimer: Timer? = null

    override fun onPause() {
        super.onPause()

        statsTimer?.cancel()
        // A cancelled java.util.Timer cannot take new tasks, so the reference is cleared and
        // onResume builds a fresh one.
        statsTimer = null
        Timber.d("Tracker stats paused")
    }

    fun updateStats() {
        // Timer ticks and location updates can arrive after the fragment is detached, where
        // requireView() would throw, or after the view is destroyed, so they are dropped here.
        if (!isAdded || view == null) {
            return
        }

        this.requireView()
            .findViewById<TextView>(R.id.tracker_stats_elapsed)
            .text = trackerViewModel.getElapsedTime().raw
        this.requireView()
            .findViewById<TextView>(R.id.tracker_stats_elapsed_units)
            .text = getString(R.string.tracker_stats_elapsed_time).lowercase(Locale.getDefault())

        trackerViewModel.getDistance().let {
            this.requireView()
                .findViewById<TextView>(R.id.tracker_stats_distance)
                .text = it.value
            this.requireView()
                .findViewById<TextView>(R.id.tracker_stats_distance_units)
                .text = it.units
        }
        trackerViewModel.getSpeed().let {
            (requireView().findViewById(R.id.tracker_stats_speed) as TextView?)?.text = it.value
            this.requireView().findViewById<TextView>(R.id.tracker_stats_speed_units).text = it.units
        }

        // These slots are looked up through the activity with safe calls, so a missing id is
        // skipped silently, unlike the requireView() lookups, which throw. They are rewritten on
        // every tick, so anything else that changes them is undone within a second.
        this.activity?.findViewById<LinearLayout>(R.id.tracker_stats_br)?.visibility =
            View.INVISIBLE
        this.activity?.findViewById<LinearLayout>(R.id.tracker_stats_bl)?.visibility =
            View.INVISIBLE

        this.activity?.findViewById<LinearLayout>(R.id.tracker_stats_ul)?.visibility = View.VISIBLE
        this.activity?.findViewById<TextView>(R.id.tracker_stats_ul_value)?.text =
            trackerViewModel.getSunTimeText()
        this.activity?.findViewById<TextView>(R.id.tracker_stats_ul_units)?.text =
            trackerViewModel.getSunText()

        this.activity?.findViewById<LinearLayout>(R.id.tracker_stats_ur)?.visibility = View.VISIBLE
        this.activity?.findViewById<TextView>(R.id.tracker_stats_ur_value)?.text =
            trackerViewModel.getElevation().raw
        this.activity?.findViewById<TextView>(R.id.tracker_stats_ur_units)?.text =
            getString(R.string.tracker_stats_elevation)

        // The track manager is only consulted when there is no discontinuity
        if (guidanceViewModel.isDiscontinuity || run {
                // A null instance makes every tick and location update throw, so TrackManager has
                // to be set up before this fragment shows, unless isDiscontinuity is already true.
                val trackManager = TrackManager.getInstance()
                    ?: throw IllegalStateException("TrackManager must be initialized")
                // The compass card also shows while the track manager or the view model reports
                // off-route.
                trackManager.isOffRoute || guidanceViewModel.offRoute
            }
        ) {
            this.requireView()
                .findViewById<LinearLayout>(R.id.tracker_stats_maneuver_container).visibility =
                View.VISIBLE

            this.requireView()
                .findViewById<ImageView>(R.id.tracker_stats_maneuver_icon)
                .setImageResource(R.drawable.ic_map_compass_point)
            this.requireView()
                .findViewById<ImageView>(R.id.tracker_stats_maneuver_icon).rotation =
                guidanceViewModel.getDistanceFromTrack().toFloat()
            this.requireView()
                .findViewById<TextView>(R.id.tracker_stats_maneuver_prompt).text =
                if (guidanceViewModel.offRoute) {
                    guidanceViewModel.offRouteText
                } else {
                    guidanceViewModel.bannerText ?: guidanceViewModel.distancePrompt
                }
            this.requireView()
                .findViewById<TextView>(R.id.tracker_stats_maneuver_title).text =
                guidanceViewModel.proceedToDestination
            // The subtitle is cleared and collapsed so a maneuver subtitle left from an earlier
            // tick does not stay under the compass prompt.
            this.requireView()
                .findViewById<TextView>(R.id.tracker_stats_maneuver_subtitle).text =
                null
            this.requireView()
                .findViewById<TextView>(R.id.tracker_stats_maneuver_subtitle).visibility =
                View.GONE
        } else if (guidanceViewModel.currentManeuverId != null) {
            this.requireView()
                .findViewById<LinearLayout>(R.id.tracker_stats_maneuver_container).visibility =
                View.VISIBLE

            this.requireView()
                .findViewById<ImageView>(R.id.tracker_stats_maneuver_icon)
                .setImageBitmap(guidanceViewModel.currentBitmap)
            // The compass branch rotates this same ImageView, so the rotation is reset before the
            // maneuver bitmap is shown.
            this.requireView()
                .findViewById<ImageView>(R.id.tracker_stats_maneuver_icon).rotation = 0f
            this.requireView()
                .findViewById<TextView>(R.id.tracker_stats_maneuver_prompt)
                .text = guidanceViewModel.distancePrompt
            this.requireView()
                .findViewById<TextView>(R.id.tracker_stats_maneuver_title)
                .text = guidanceViewModel.currentDirection
            this.requireView()
                .findViewById<TextView>(R.id.tracker_stats_maneuver_subtitle).text =
                guidanceViewModel.currentIcon
            // The subtitle text is read back after setting it, so a null or empty currentIcon
            // hides the line instead of leaving a blank row.
            this.requireView()
                .findViewById<TextView>(R.id.tracker_stats_maneuver_subtitle).visibility =
                if (this.requireView()
                        .findViewById<TextView>(R.id.tracker_stats_maneuver_subtitle).text.isNullOrEmpty()
                ) {
                    View.GONE
                } else {
                    View.VISIBLE
                }
        } else {
            this.requireView()
                .findViewById<LinearLayout>(R.id.tracker_stats_maneuver_container)
                .visibility = View.GONE
        }
        // The spacer copies the card's visibility, so the gap disappears (GONE) when the card is
        // hidden and returns when it shows.
        this.requireView().findViewById<Space>(R.id.tracker_stats_maneuver_container_space).let {
            it.visibility =
                this.requireView()
                    .findViewById<LinearLayout>(R.id.tracker_stats_maneuver_container).visibility
        }
    }

    override fun onResume() {
        super.onResume()

        statsTimer = Timer()
        // Delay 0 and period 1000 ms; run() fires on the Timer's own thread, so the update is
        // posted to the UI thread, and a tick with no activity attached is dropped.
        statsTimer?.schedule(
            object : TimerTask() {
                override fun run() {
                    activity?.runOnUiThread {
                        updateStats()
                    }
                }
            },
            0,
            1000,
        )
        // Draws at once so the screen never waits for the first posted tick.
        updateStats()

        // Logged on every resume, so each return to this screen counts as a new view.
        Analytics.logScreenView("tracker-stats", "TrackerStatsFragment")
        Timber.d("Tracker stats resumed")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // A single tap asks TrackerActivity to show the maneuver detail, and does nothing under
        // any other host; double taps are ignored.
        this.requireView()
            .findViewById<LinearLayout>(R.id.tracker_stats_maneuver_container)
            .setOnClickListener(
                DoubleClickListener(
                    object : ClickCallback {
                        override fun onSingleClick(view: View) {
                            val trackerActivity = (activity as? TrackerActivity)
                            trackerActivity?.showStatsManeuver()
                        }

                        override fun onDoubleClick(view: View) {
                        }
                    }
                )
            )

        val trackManager = TrackManager.getInstance()
            ?: throw IllegalStateException("TrackManager must be initialized")
        // Bound to viewLifecycleOwner, so the observer goes away with the view. Prompts are
        // refreshed before redrawing so the card text matches the new location.
        trackManager.location.observe(viewLifecycleOwner) {
            guidanceViewModel.updatePrompts()
            updateStats()
        }
        // First draw once the view exists, before any location value or timer tick arrives.
        updateStats()
    }
}
