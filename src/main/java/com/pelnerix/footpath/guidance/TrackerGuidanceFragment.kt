/*
 * Shows walking guidance for an active track: a current and an upcoming maneuver card, an
 * off-route compass card, and four stat tiles that belong to the hosting activity's layout. The
 * data comes from two activity-scoped view models. Each refresh first asks GuidanceViewModel to
 * updatePrompts and then updateManeuvers copies its fields into the views. Refreshes run when the
 * view is created, on resume, and on each location TrackManager emits while the fragment is
 * resumed. While resumed, a Timer also re-runs updateCompass on the UI thread to switch between
 * the compass card and the maneuver container, and onPause stops that Timer.
 */
package com.pelnerix.footpath.guidance

import android.location.Location
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import com.pelnerix.footpath.R
import com.pelnerix.footpath.analytics.Analytics
import com.pelnerix.footpath.ui.ClickCallback
import com.pelnerix.footpath.ui.DoubleClickListener
import java.util.Timer
import java.util.TimerTask
import timber.log.Timber

class TrackerGuidanceFragment : Fragment(R.layout.fragment_tracker_guidance) {
    /**
     * Non-null only between onResume and onPause. A new Timer is built on each resume because a
     * cancelled java.util.Timer cannot schedule new tasks.
     */
    private var refreshTimer: Timer? = null

    /**
     * Scoped to the hosting activity, so the prompts, maneuver bitmaps and off-route state here
     * are the same instance that the activity's other fragments see.
     */
    private val guidanceViewModel: GuidanceViewModel by activityViewModels()

    /**
     * Also activity-scoped, and supplies the speed, elapsed-time and distance strings for the stat
     * tiles.
     */
    private val trackViewModel: StatsViewModel by activityViewModels()

    override fun onPause() {
        super.onPause()
        // Stops the 66 ms compass ticks so that no updateCompass calls are queued while the
        // fragment is out of the foreground.
        refreshTimer?.cancel()
        refreshTimer = null
        Timber.i("Tracker guidance paused")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The fragment cannot work without TrackManager, so a null instance fails here rather than
        // at the first location update.
        val trackManager = TrackManager.getInstance()
            ?: throw IllegalStateException("TrackManager must be initialized")
        // Tied to the view lifecycle, so the observer is removed when the view is destroyed. The
        // emitted Location itself is ignored because the view model reads its own state.
        trackManager.location.observe(
            viewLifecycleOwner,
            Observer<Location> {
                onLocationUpdate()
            })

        requireView().findViewById<LinearLayout>(R.id.tracker_guidance_current_maneuver_container)
            .setOnClickListener(
                DoubleClickListener(
                    object : ClickCallback {
                        override fun onSingleClick(view: View) {
                            // The safe cast means the tap does nothing when another activity hosts
                            // this fragment.
                            val activity = activity as? TrackerActivity
                            activity?.showCurrentManeuver()
                        }

                        override fun onDoubleClick(view: View) {
                        }
                    }
                )
            )

        // Tapping the compass card opens the same current-maneuver view as tapping the current
        // maneuver card.
        requireView().findViewById<ConstraintLayout>(R.id.tracker_guidance_compass_container)
            .setOnClickListener(
                DoubleClickListener(
                    object : ClickCallback {
                        override fun onSingleClick(view: View) {
                            val activity = activity as? TrackerActivity
                            activity?.showCurrentManeuver()
                        }

                        override fun onDoubleClick(view: View) {
                        }
                    }
                )
            )

        requireView().findViewById<LinearLayout>(R.id.tracker_guidance_upcoming_maneuver_container)
            .setOnClickListener(
                DoubleClickListener(
                    object : ClickCallback {
                        override fun onSingleClick(view: View) {
                            val activity = activity
                            // This tap is only recorded in analytics, and no navigation follows
                            // from it.
                            if (activity is TrackerActivity) {
                                Analytics.logButtonPressed("tracker", "next-maneuver")
                            }
                        }

                        override fun onDoubleClick(view: View) {
                        }
                    }
                )
            )

        // Initial fill: the compass comes first, then the prompts are recomputed so that
        // updateManeuvers reads fresh view-model fields.
        updateCompass()
        guidanceViewModel.updatePrompts()
        updateManeuvers()
    }
    fun updateCompass() {
        // Guarded because the timer can post this call after the view is gone, and requireView
        // below would otherwise throw.
        if (! isAdded || view == null) return
        // Hidden guidance shows the compass card in place of the maneuver container, and visible
        // guidance does the reverse, so exactly one of the two is visible after this block.
        if (guidanceViewModel.isGuidanceHidden) {
            requireView().findViewById<ConstraintLayout>(R.id.tracker_guidance_compass_container)
                .visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.tracker_guidance_maneuver_container)
                .visibility = View.GONE
        } else {
            requireView().findViewById<ConstraintLayout>(R.id.tracker_guidance_compass_container)
                .visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.tracker_guidance_maneuver_container)
                .visibility = View.VISIBLE
        }
        // The rotation is only updated when the compass card is on screen.
        if (requireView().findViewById<ConstraintLayout>(R.id.tracker_guidance_compass_container).visibility != View.VISIBLE) {
            return
        }
        val distanceFromRoute = guidanceViewModel.getDistanceFromTrack()
        val compassIcon = requireView().findViewById<ImageView>(R.id.tracker_guidance_compass_icon)
        // The value from getDistanceFromTrack is used directly as the view rotation in degrees.
        compassIcon.rotation = distanceFromRoute.toFloat()
    }

    fun onLocationUpdate() {
        // Location updates that arrive while the fragment is started but not resumed are dropped,
        // and onResume does a full refresh instead.
        if (! isResumed) return
        guidanceViewModel.updatePrompts()
        updateManeuvers()
    }

    /**
     * Unlike updateCompass, this has no isAdded or view check, so callers must invoke it only
     * while the view exists or requireView throws IllegalStateException.
     */
    fun updateManeuvers() {
        val maneuverId = guidanceViewModel.lastManeuverId
        // A null lastManeuverId hides the whole current card. Otherwise the icon, prompt, title
        // and subtitle are filled from the banner fields.
        if (maneuverId != null) {
            val currentManeuver =
                requireView().findViewById<LinearLayout>(R.id.tracker_guidance_current_maneuver_container)
            currentManeuver.visibility = View.VISIBLE

            val currentManeuverIcon =
                requireView().findViewById<ImageView>(R.id.tracker_guidance_current_maneuver_icon)
            currentManeuverIcon.setImageBitmap(guidanceViewModel.maneuverBitmap)

            val currentManeuverPrompt =
                requireView().findViewById<TextView>(R.id.tracker_guidance_current_maneuver_prompt)
            currentManeuverPrompt.text = guidanceViewModel.bannerText
            // The check is true for both null and empty text, because null?.isEmpty() gives null
            // and null != false is true. For example, an empty bannerText collapses the prompt
            // line with GONE.
            requireView().findViewById<TextView>(R.id.tracker_guidance_current_maneuver_prompt).visibility =
                if (requireView().findViewById<TextView>(R.id.tracker_guidance_current_maneuver_prompt).text?.isEmpty() != false) {
                    View.GONE
                } else {
                    View.VISIBLE
                }
            val currentManeuverTitle =
                requireView().findViewById<TextView>(R.id.tracker_guidance_current_maneuver_title)
            currentManeuverTitle.text = guidanceViewModel.bannerDirection
            val currentManeuverSubtitle =
                requireView().findViewById<TextView>(R.id.tracker_guidance_current_maneuver_subtitle)
            currentManeuverSubtitle.text =
                guidanceViewModel.bannerIcon
            requireView().findViewById<TextView>(R.id.tracker_guidance_current_maneuver_subtitle).visibility =
                if (requireView().findViewById<TextView>(R.id.tracker_guidance_current_maneuver_subtitle).text?.isEmpty() != false) {
                    View.GONE
                } else {
                    View.VISIBLE
                }
        } else {
            val currentManeuver =
                requireView().findViewById<LinearLayout>(R.id.tracker_guidance_current_maneuver_container)
            currentManeuver.visibility = View.GONE
        }

        // The upcoming card follows the same pattern, filled from distancePrompt and the current*
        // fields.
        val nextManeuverId = guidanceViewModel.upcomingManeuverId
        if (nextManeuverId != null) {
            val nextManeuver =
                requireView().findViewById<LinearLayout>(R.id.tracker_guidance_upcoming_maneuver_container)
            nextManeuver.visibility = View.VISIBLE

            val nextManeuverIcon =
                requireView().findViewById<ImageView>(R.id.tracker_guidance_upcoming_maneuver_icon)
            nextManeuverIcon.setImageBitmap(guidanceViewModel.currentBitmap)

            val nextManeuverPrompt =
                requireView().findViewById<TextView>(R.id.tracker_guidance_upcoming_maneuver_prompt)
            nextManeuverPrompt.text = guidanceViewModel.distancePrompt
            requireView().findViewById<TextView>(R.id.tracker_guidance_upcoming_maneuver_prompt).visibility =
                if (requireView().findViewById<TextView>(R.id.tracker_guidance_upcoming_maneuver_prompt).text?.isEmpty() != false) {
                    View.GONE
                } else {
                    View.VISIBLE
                }
            val nextManeuverTitle =
                requireView().findViewById<TextView>(R.id.tracker_guidance_upcoming_maneuver_title)
            nextManeuverTitle.text = guidanceViewModel.currentDirection
            val nextManeuverSubtitle =
                requireView().findViewById<TextView>(R.id.tracker_guidance_upcoming_maneuver_subtitle)
            nextManeuverSubtitle.text = guidanceViewModel.currentIcon
            requireView().findViewById<TextView>(R.id.tracker_guidance_upcoming_maneuver_subtitle).visibility =
                if (requireView().findViewById<TextView>(R.id.tracker_guidance_upcoming_maneuver_subtitle).text?.isEmpty() != false) {
                    View.GONE
                } else {
                    View.VISIBLE
                }
        } else {
            val nextManeuver =
                requireView().findViewById<LinearLayout>(R.id.tracker_guidance_upcoming_maneuver_container)
            nextManeuver.visibility = View.GONE
        }

        // The spacer copies the upcoming card's visibility, so the gap it reserves disappears when
        // the card is GONE.
        val nextManeuverSpace =
            requireView().findViewById<Space>(R.id.tracker_guidance_upcoming_maneuver_space)
        nextManeuverSpace.visibility =
            requireView().findViewById<LinearLayout>(R.id.tracker_guidance_upcoming_maneuver_container).visibility

        // Same rotation as in updateCompass, refreshed here so the compass is current between
        // timer ticks.
        val distanceFromRoute = guidanceViewModel.getDistanceFromTrack()
        val compassIcon = requireView().findViewById<ImageView>(R.id.tracker_guidance_compass_icon)
        compassIcon.rotation = distanceFromRoute.toFloat()
        val compassPrompt =
            requireView().findViewById<TextView>(R.id.tracker_guidance_compass_prompt)
        // Off route, the prompt shows proceedToLabel and the subtitle with offRouteText is shown.
        // On route, the prompt repeats bannerText and the subtitle is hidden.
        compassPrompt.text =
            if (guidanceViewModel.offRoute) {
                guidanceViewModel.proceedToLabel
            } else {
                guidanceViewModel.bannerText
            }
        val compassTitle = requireView().findViewById<TextView>(R.id.tracker_guidance_compass_title)
        compassTitle.text = guidanceViewModel.proceedToDestination
        val compassSubtitle =
            requireView().findViewById<TextView>(R.id.tracker_guidance_compass_subtitle)
        compassSubtitle.text = guidanceViewModel.offRouteText
        requireView().findViewById<TextView>(R.id.tracker_guidance_compass_subtitle).visibility =
            if (guidanceViewModel.offRoute) {
                View.VISIBLE
            } else {
                View.GONE
            }

        // These tiles live in the activity's layout, not the fragment's. Each safe call skips its
        // update when the fragment is detached or the activity has no such view.
        activity?.findViewById<LinearLayout>(R.id.tracker_stats_ul)?.visibility = View.VISIBLE
        activity?.findViewById<TextView>(R.id.tracker_stats_ul_value)?.text = guidanceViewModel.arrivalTime
        activity?.findViewById<TextView>(R.id.tracker_stats_ul_units)?.text = getString(R.string.tracker_stats_eta)
        activity?.findViewById<LinearLayout>(R.id.tracker_stats_ur)?.visibility = View.VISIBLE
        activity?.findViewById<TextView>(R.id.tracker_stats_ur_value)?.text = trackViewModel.getSpeed().raw
        val trackManager = TrackManager.getInstance()
            ?: throw IllegalStateException("TrackManager must be initialized")
        // Any null along this chain counts as false, so the upper-right tile is labelled as speed
        // unless the track's profile sets pace to true.
        if (trackManager.tracker?.track?.activity?.profile?.pace == true) {
            activity?.findViewById<TextView>(R.id.tracker_stats_ur_units)?.text = getString(R.string.tracker_stats_pace)
        } else {
            activity?.findViewById<TextView>(R.id.tracker_stats_ur_units)?.text = getString(R.string.tracker_stats_speed)
        }
        activity?.findViewById<LinearLayout>(R.id.tracker_stats_bl)?.visibility = View.VISIBLE
        activity?.findViewById<TextView>(R.id.tracker_stats_bl_value)?.text = trackViewModel.getElapsedTime().raw
        activity?.findViewById<TextView>(R.id.tracker_stats_bl_units)?.text = getString(R.string.tracker_stats_elapsed)
        activity?.findViewById<LinearLayout>(R.id.tracker_stats_br)?.visibility = View.VISIBLE
        activity?.findViewById<TextView>(R.id.tracker_stats_br_value)?.text = trackViewModel.getDistanceShort().raw
        activity?.findViewById<TextView>(R.id.tracker_stats_br_units)?.text = getString(R.string.tracker_stats_distance)

        guidanceViewModel.upcomingManeuvers.isEmpty()
    }

    override fun onResume() {
        super.onResume()
        // The TimerTask runs on the timer's background thread, so updateCompass is posted to the
        // UI thread. A tick does nothing when the fragment has no activity.
        refreshTimer = Timer()
        // The first run is immediate and the task then repeats every 66 ms, about 15 times a
        // second.
        refreshTimer?.schedule(
            object : TimerTask() {
                override fun run() {
                    val activity = activity
                    activity?.runOnUiThread { updateCompass() }
                }
            },
            0,
            66)
        // Repeats the refresh order used in onViewCreated, which catches up on location updates
        // dropped while paused.
        updateCompass()
        guidanceViewModel.updatePrompts()
        updateManeuvers()
        Analytics.logScreenView("tracker-guidance", "TrackerGuidanceFragment")
        Timber.i("Tracker guidance resumed")
    }
}
