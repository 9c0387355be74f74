package com.pelnerix.footpath.tracks

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.transition.AutoTransition
import androidx.transition.TransitionManager
import com.pelnerix.footpath.R

/** Layout view showing the track details cards. */
class TrackDetailsView(context: Context, attrs: AttributeSet?) :
    ConstraintLayout(context, attrs, 0) {

    /** Available modes for this view. */
    enum class TrackDetailsMode { DETAILS, SPLITS, ACTIONS }

    /** The layout transition used to change between modes. */
    private val transition =
        AutoTransition().apply { setDuration(100L) }

    /** The currently active mode. */
    var mode = TrackDetailsMode.DETAILS
        set(value) {
            // Setting the mode it already has returns early, so no transition runs and no card
            // visibility changes.
            if (field == value)
                return

            // Must be called before the visibility changes so the transition records the starting
            // state and animates the swap over 100 ms.
            TransitionManager.beginDelayedTransition(this, transition)

            // The old card is hidden while field still holds the previous mode; assigning field
            // first would hide the new card.
            getModeCard(field).visibility = View.GONE
            getModeCard(value).visibility = View.VISIBLE

            field = value
        }

    init {
        // Inflates into this view itself, so the card ids below resolve among its own children.
        inflate(context, R.layout.track_details_view, this)
    }

    /** The views that correspond to each mode. */
    private fun getModeCard(mode: TrackDetailsMode): View = when (mode) {
        TrackDetailsMode.DETAILS -> findCachedView(R.id.track_details_detail_card) as ConstraintLayout
        TrackDetailsMode.SPLITS -> findCachedView(R.id.track_details_detail_card) as ConstraintLayout
        TrackDetailsMode.ACTIONS -> findCachedView(R.id.track_details_actions_card) as LinearLayout
    }

    /** Views already looked up by id. */
    private var viewCache: HashMap<Int, View>? = null

    fun findCachedView(id: Int): View? {
        if (viewCache == null)
            viewCache = HashMap()
        // The map is created on first lookup. A missing id is stored as null, so it is searched
        // again on every later call.
        var view = viewCache!![id]
        if (view == null) {
            view = findViewById(id)
            viewCache!![id] = view
        }
        return view
    }
}
