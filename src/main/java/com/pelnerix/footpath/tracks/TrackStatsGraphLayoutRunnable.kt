/*
 * Sizes the statistics graph inside its horizontal scroll view. The width comes from the view's dp
 * width, the track's duration and a zoom scale shared through an IntRef, and is converted back to
 * pixels; the height and side margins come from the scroll view.
 */
package com.pelnerix.footpath.tracks

import android.view.ViewGroup
import android.widget.HorizontalScrollView
import com.pelnerix.footpath.R
import com.pelnerix.footpath.api.dpToPx
import com.pelnerix.footpath.api.pixelsToDp
import com.pelnerix.footpath.ui.TrackStatsGraphView
import kotlin.jvm.internal.Ref

internal class TrackStatsGraphLayoutRunnable(
    private val fragment: TrackDetailsFragment,
    private val scale: Ref.IntRef,
) :
    Runnable {
    override fun run() {
        // With no model, the graph's layout is left as it is.
        if (fragment.model == null) {
            return
        }

        val scrollView = fragment.requireView().findViewById<HorizontalScrollView>(
            R.id.track_stats_graph_scroll_view,
        )
        val parentWidth = pixelsToDp(
            scrollView.width.toFloat(),
            fragment.resources,
        )
        // Example: a 400 dp view at scale 50 gives 2 dp per duration unit; a duration of 1800
        // yields candidates 360, 200 and 3600, so 200 dp wins.
        val widthPerMarker =
            parentWidth / 10_000 * scale.element.toFloat()

        val contentDuration = fragment.track.stats.duration.toFloat()

        // Smallest of: 90% of the visible width, one hour per visible width, and the scaled duration
        val contentWidth = listOf(
            0.9f * parentWidth,
            parentWidth * contentDuration / 3_600,
            contentDuration * widthPerMarker,
        ).min()!!

        val finalWidth = dpToPx(contentWidth, fragment.resources).toInt()

        val view = fragment.requireView()
            .findViewById<TrackStatsGraphView>(R.id.track_stats_graph_view)
        val params = view.layoutParams as ViewGroup.MarginLayoutParams

        params.width = finalWidth
        params.height = scrollView.height
        // Half-width margins on both sides let each end of the graph scroll to the view's centre.
        params.setMargins(scrollView.width / 2, 0, scrollView.width / 2, 0)

        view.layoutParams = params
    }
}
