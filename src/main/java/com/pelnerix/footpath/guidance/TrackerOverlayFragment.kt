/*
 * Shows the tracking status, distance and elapsed time as a small overlay, reading state from the
 * TrackManager singleton and formatted values from a StatsViewModel shared with the host activity.
 * Redraws come from a one-second timer while resumed, from each new location emitted by
 * TrackManager, and from changes to the fph_units preference. The preference listener is
 * registered in onViewCreated and removed in onDestroyView, so redraws only happen while a view
 * exists.
 */
package com.pelnerix.footpath.guidance

import android.content.SharedPreferences
import android.location.Location
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.preference.PreferenceManager
import com.pelnerix.footpath.R
import java.util.Timer
import java.util.TimerTask

class TrackerOverlayFragment :
    Fragment(R.layout.fragment_tracker_overlay),
    SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Created in onResume and cancelled and cleared in onPause, so at most one timer runs, and
     * only while the fragment is resumed.
     */
    private var refreshTimer: Timer? = null

    /**
     * Scoped to the activity, so this instance is shared with other fragments of the same
     * activity.
     */
    private val trackerViewModel: StatsViewModel by activityViewModels()

    override fun onDestroyView() {
        super.onDestroyView()

        // Pairs with the registration in onViewCreated; without it a preference change could reach
        // updateTrackerViews with no view, where requireView throws.
        PreferenceManager
            .getDefaultSharedPreferences(requireContext())
            .unregisterOnSharedPreferenceChangeListener(this)
    }

    fun refreshIfAttached() {
        // Skips timer ticks that reach the UI thread after the fragment has left its activity.
        if (!isAdded) return
        updateTrackerViews()
    }

    /**
     * Throws IllegalStateException if TrackManager has no instance yet; Running shows the
     * recording text in red, and every other state shows paused in light blue.
     */
    fun updateTrackerViews() {
        val trackManager = TrackManager.getInstance()
            ?: throw IllegalStateException("TrackManager must be initialized")
        if (trackManager.state == GuidanceState.Running) {
            requireView().findViewById<TextView>(R.id.tracker_overlay_status).apply {
                text = getString(R.string.trackerState_recording)
            }
            requireView().findViewById<TextView>(R.id.tracker_overlay_status).apply {
                setTextColor(resources.getColor(R.color.colorRouteRed, null))
            }
        } else {
            requireView().findViewById<TextView>(R.id.tracker_overlay_status).apply {
                text = getString(R.string.trackerState_paused)
            }
            requireView().findViewById<TextView>(R.id.tracker_overlay_status).apply {
                setTextColor(resources.getColor(R.color.colorRouteLightBlue, null))
            }
        }

        requireView().findViewById<TextView>(R.id.tracker_overlay_distance).apply {
            text = trackerViewModel.getDistanceShort().raw
        }

        requireView().findViewById<TextView>(R.id.tracker_overlay_elapsed_time).apply {
            text = trackerViewModel.getElapsedTime().raw
        }
    }

    override fun onPause() {
        super.onPause()
        refreshTimer?.cancel()
        refreshTimer = null
    }

    override fun onResume() {
        super.onResume()

        // Refresh the overlay once per second while the fragment is resumed
        refreshTimer = Timer()
        // Starts at once with a 1000 ms period on the timer's own thread, so each tick hops to the
        // UI thread; if activity is null the tick does nothing.
        refreshTimer?.schedule(object : TimerTask() {
            override fun run() {
                activity?.runOnUiThread { refreshIfAttached() }
            }
        }, 0, 1000)

        refreshIfAttached()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        PreferenceManager
            .getDefaultSharedPreferences(requireContext())
            .registerOnSharedPreferenceChangeListener(this)

        val trackManager = TrackManager.getInstance()
            ?: throw IllegalStateException("TrackManager must be initialized")
        // Bound to the view lifecycle, so location updates stop when the view is destroyed.
        trackManager.location.observe(
            viewLifecycleOwner,
            Observer<Location> {
                updateTrackerViews()
            }
        )

        refreshIfAttached()
    }

    override fun onSharedPreferenceChanged(preferences: SharedPreferences?, key: String?) {
        // Only fph_units triggers a redraw; other keys are ignored.
        when (key) {
            "fph_units" -> updateTrackerViews()
        }
    }
}
