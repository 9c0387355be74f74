/*
 * Inflates the track stats graph container layout into this frame layout on construction.
 */
package com.pelnerix.footpath.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.pelnerix.footpath.R

class TrackStatsGraphContainerView(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs) {

    init {
        FrameLayout.inflate(context, R.layout.view_track_stats_graph_container, this)
    }
}
