/*
 * A compound view that inflates route_details_view and shows one of three panels at a time: the
 * details card, the cue sheet or the actions card. setMode hides the panel for the tracked mode
 * and shows the new one, and the change animates with a 100 ms AutoTransition. The tracked mode
 * starts at DETAILS, so the layout is assumed to start with only the details card visible.
 */
package com.pelnerix.footpath.routes

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.transition.AutoTransition
import androidx.transition.TransitionManager
import com.pelnerix.footpath.R
import com.pelnerix.footpath.directions.CueSheetView

class RouteDetailsView : ConstraintLayout {
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs, 0)

    init {
        inflate(context, R.layout.route_details_view, this)
    }

    enum class DisplayMode {
        DETAILS, CUES, ACTIONS
    }

    private var mode = DisplayMode.DETAILS
    private val transition = AutoTransition().apply {
        setDuration(100L)
    }

    private fun getModeView(mode: DisplayMode): View {
        return when (mode) {
            DisplayMode.CUES -> findViewById<CueSheetView>(R.id.route_details_cue_sheet)
            DisplayMode.ACTIONS -> findViewById<LinearLayout>(R.id.route_details_actions_card)
            DisplayMode.DETAILS -> findViewById<LinearLayout>(R.id.route_details_detail_card)
        }
    }

    fun setMode(newMode: DisplayMode) {
        // Returning early skips a transition that would hide and then reshow the same panel.
        if (mode == newMode) return

        // The transition has to begin before the visibility changes so it captures the starting
        // state and animates the swap.
        TransitionManager.beginDelayedTransition(this, transition)
        getModeView(mode).visibility = View.GONE
        getModeView(newMode).visibility = View.VISIBLE

        mode = newMode
    }
}
