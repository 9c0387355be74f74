/*
 * Turns an elevation graph into a horizontally zoomable, pannable, scrubbable widget, with an
 * on-screen balloon showing elevation and grade at the touched distance. Touches arrive in
 * onTouchEvent, which feeds a GestureDetector (scroll, tap, double tap) and a scale detector;
 * these drive handleTouch, applyZoom and zoomToRange. All of them change two shared values:
 * offset, the graph view's translationX (zero or negative when scrolled right), and graphWidth,
 * its layout width. updateViewport then mirrors the visible slice into the graph's bounds, and
 * dispatchViewport reports it to the SelectionListener. Setting points resets selection, labels
 * and zoom, and a graph layout change refreshes labels and selection.
 */
package com.pelnerix.footpath.ui

import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.graphics.PointF
import android.graphics.RectF
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.preference.PreferenceManager
import com.pelnerix.footpath.R
import com.pelnerix.footpath.api.clampedTo
import com.pelnerix.footpath.api.dpToPx
import com.pelnerix.footpath.api.interpolateRange
import com.pelnerix.footpath.utils.DistanceFormatter
import com.pelnerix.footpath.utils.DistanceUnit
import com.pelnerix.footpath.utils.ElevationFormatter
import com.pelnerix.footpath.utils.IndexedPoint
import com.pelnerix.footpath.utils.interpolatedValueAt
import com.mapbox.android.gestures.AndroidGesturesManager
import com.mapbox.android.gestures.StandardScaleGestureDetector
import timber.log.Timber
import java.text.NumberFormat
import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.properties.Delegates

/**
 * Acts as its own tap, scroll, scale and preference listener, so every gesture callback below is
 * wired to itself in init.
 */
class ElevationGraphContainerView(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs),
        GestureDetector.OnGestureListener,
        GestureDetector.OnDoubleTapListener,
        StandardScaleGestureDetector.StandardOnScaleGestureListener,
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Selected point in track coordinates, x as distance and y as elevation; null hides the
     * marker, the line and the balloon.
     */
    private var selection: PointF? = null
    private var callback: SelectionListener? = null
    /**
     * Obtained on the first down, cleared on later downs and recycled only on cancel; handleTouch
     * reads it with !! when a finger lifts during an edge drag.
     */
    private var velocityTracker: VelocityTracker? = null
    private val elevationFormatter = ElevationFormatter(context)
    private val deltaFormatter = DistanceFormatter(context)
    private val percentFormat = NumberFormat.getPercentInstance()
    private val gestureManager = AndroidGesturesManager(context)
    /**
     * True from the first onScroll until up or cancel; it makes the first scroll forward the
     * original down event and makes onTouchEvent forward the lift to handleTouch.
     */
    private var scrollStarted = false
    private var scaling = false
    /**
     * Graph width when a pinch began; applyZoom multiplies it by the accumulated scale factor.
     */
    private var scaleStartWidth: Float = 0f
    /**
     * Fraction of the graph width under the finger or focal point. For example, a graph 2000 px
     * wide with offset -500 touched at x 300 gives (300 + 500) / 2000 = 0.4.
     */
    private var focusFraction: Float = 0f
    private val balloon: PopupWindow
    private val gestureDetector: GestureDetector

    init {
        // The container layout is attached to this view, while the balloon layout is inflated
        // without a parent because the popup window owns it.
        inflate(context, R.layout.view_elevation_graph_container, this)
        val balloonView: View = inflate(context, R.layout.window_balloon_wrapper, null)
        // The popup fills its size with the wrapper so updateSelection can place the callout by
        // translation relative to the wrapper's screen position; false keeps it from taking focus.
        balloon = PopupWindow(balloonView,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false)
        gestureDetector = GestureDetector(context, this)
        gestureDetector.setOnDoubleTapListener(this)
        gestureManager.setStandardScaleGestureListener(this)
        PreferenceManager.getDefaultSharedPreferences(context).registerOnSharedPreferenceChangeListener(this)
        // Every graphWidth change relayouts the graph view, so labels and the selection marker are
        // recomputed only once its real bounds have moved.
        graphView.addOnLayoutChangeListener { v: View, left: Int, top: Int, right: Int, bottom: Int,
                                              oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int ->
            if (left != oldLeft || right != oldRight || top != oldTop || bottom != oldBottom) {
                Timber.d("layout change $left $top $right $bottom; $oldLeft $oldTop $oldRight $oldBottom")
                updateLabels()
                updateSelection()
            }
        }
        (findViewById<View>(R.id.graph_location_dot)).visibility = View.GONE
        (findViewById<View>(R.id.graph_left_tap_indicator)).visibility = View.GONE
        (findViewById<View>(R.id.graph_right_tap_indicator)).visibility = View.GONE
    }

    /**
     * Receives viewport changes and scrub events, with points in the same distance and elevation
     * units as points.
     */
    interface SelectionListener {
        fun onViewportChanged(region: ElevationRegion, animated: Boolean)
        fun onSelectionCleared()
        fun onSelectionStarted(point: PointF)
        fun onSelectionMoved(point: PointF)
    }

    /**
     * Looked up by id on every access, not cached.
     */
    private val graphView: ElevationGraphView
        get() = findViewById(R.id.elevation_graph_view)

    fun setElevationData(elevationData: List<IndexedPoint>) {
        graphView.activities = elevationData
    }

    /**
     * Replacing the points clears the selection and resets to the full track without animation or
     * a listener callback.
     */
    var points: List<PointF>
        get() = graphView.points
        set(points) {
            graphView.points = points
            selectedPoint = null
            updateLabels()
            zoomToRange(null, false, false)
        }

    val viewportRange: ClosedFloatingPointRange<Float>
        get() {
            val region = graphView.graphLayout
            return region.startDistance..region.endDistance
        }

    fun setScrubbing(value: Boolean) {
        graphView.showSegments = value
    }

    /**
     * Derives graph width and scroll from a distance range, or from the whole track when range is
     * null. With a track of 10000, a range of 2000..4000 and a width of 1000 px, the center is 0.3
     * and the new width is 5000, so the scroll is 1500 - 500 - left padding. It returns early for
     * empty points or a zero-length track.
     */
    private fun zoomToRange(range: ClosedFloatingPointRange<Float>?, animated: Boolean, dispatch: Boolean) {
        val maxDistance = points.lastOrNull()?.x ?: 0f
        if (maxDistance == 0f) {
            return
        }
        val start = range?.start ?: 0f
        val end = range?.endInclusive ?: maxDistance
        // Center of the range as a fraction of the track length.
        val center = (start + end) / maxDistance / 2
        val newWidth = maxDistance * width / (end - start)
        val newContentWidth = newWidth - padding.left - padding.right
        // Positive scroll distance that puts the range center mid-view; offset stores its negation
        // as translationX.
        val newOffset = center * newWidth - width / 2 - padding.left
        if (animated) {
            // Width and offset animate together, and only the offset listener pushes the viewport
            // on each frame.
            val widthAnimation = ValueAnimator.ofFloat(graphWidth, newContentWidth)
            widthAnimation.addUpdateListener { animation ->
                graphWidth = animation.animatedValue as Float
            }
            val offsetAnimation = ValueAnimator.ofFloat(offset, -1 * newOffset)
            offsetAnimation.addUpdateListener { animation ->
                offset = animation.animatedValue as Float
                updateViewport(offset * -1)
            }

            val animatorSet = AnimatorSet()
            animatorSet.play(widthAnimation).with(offsetAnimation)
            animatorSet.interpolator = AccelerateInterpolator()
            animatorSet.duration = 300
            animatorSet.start()
        } else {
            graphWidth = newContentWidth
            offset = -1 * newOffset
            updateViewport(newOffset)
        }
        // Labels are refreshed here and again by the graph's layout listener once the new width
        // takes effect.
        updateLabels()
        // The listener gets the target viewport once, flagged animated, rather than each frame.
        if (dispatch) {
            dispatchViewport(newOffset, newContentWidth, animated)
        }
    }

    /**
     * Writing this value resizes the graph view through its layout params and schedules a layout,
     * which in turn fires the layout listener set in init.
     */
    private var graphWidth: Float by Delegates.observable(0f) { property, oldValue, newValue ->
        val params = graphView.layoutParams
        params.width = newValue.toInt()
        graphView.layoutParams = params
        graphView.requestLayout()
    }

    /**
     * Horizontal translation of the graph view inside this container; negative values scroll
     * toward the track's end.
     */
    private var offset: Float by Delegates.observable(0f) { property, oldValue, newValue ->
        graphView.translationX = newValue
    }

    /**
     * Positions the selection line, dot and balloon for the current selection, or hides them all
     * when there is no selection or the graph has no distance.
     */
    private fun updateSelection() {
        val point = selection
        if (point == null || graphView.maxDistance <= 0) {
            (findViewById<View>(R.id.graph_selection_point)).visibility = View.GONE
            (findViewById<View>(R.id.graph_selection_line)).visibility = View.GONE
            balloon.dismiss()
            return
        }
        findViewById<View>(R.id.graph_selection_point).visibility = View.VISIBLE
        findViewById<View>(R.id.graph_selection_line).visibility = View.VISIBLE
        val x = point.x
        val y = point.y
        // Converts the distance to a graph pixel, then adds the graph's translation to get
        // container coordinates.
        val xPos = graphView.translationX + interpolateRange(x, graphView.xRange, graphView.xPixelRange)
        // The pixel y range is counted up from the bottom, so it is subtracted from the height and
        // clamped to keep the dot inside the graph.
        val yPos = graphView.translationY + (graphView.height - interpolateRange(y, graphView.yRange, graphView.yPixelRange)).clampedTo(0f..graphView.height.toFloat())
        (findViewById<View>(R.id.graph_selection_line)).translationX = xPos - (findViewById<View>(R.id.graph_selection_line)).width  / 2
        (findViewById<View>(R.id.graph_selection_point)).translationX = xPos - (findViewById<View>(R.id.graph_selection_point)).width  / 2
        (findViewById<View>(R.id.graph_selection_point)).translationY = yPos - (findViewById<View>(R.id.graph_selection_point)).height  / 2
        val wrapper = balloon.contentView.findViewById<View>(R.id.popup_wrapper)
        val callout = balloon.contentView.findViewById<View>(R.id.popup_balloon)
        // The popup is shown once at the window origin and later only repositioned.
        if (!balloon.isShowing) {
            balloon.showAtLocation(this, Gravity.NO_GRAVITY, 0, 0)
        }
        val position2 = IntArray(2)
        wrapper.getLocationOnScreen(position2)
        val wrapperPos = PointF(position2[0].toFloat(), position2[1].toFloat())
        findViewById<View>(R.id.graph_selection_line).getLocationOnScreen(position2)
        val pointPos = PointF(position2[0].toFloat(), position2[1].toFloat())
        // While the wrapper reports a screen y of 0 the callout is hidden, and it becomes visible
        // again on a later update.
        if (wrapperPos.y == 0f) {
            callout.visibility = View.GONE
        } else {
            callout.visibility = View.VISIBLE
        }
        // Measuring unspecified gives the callout a size before it is laid out, which the
        // centering below depends on.
        callout.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED)
        // Centers the callout over the selection line and puts its bottom edge at the line's top,
        // both relative to the wrapper.
        val calloutX = pointPos.x - wrapperPos.x + (findViewById<View>(R.id.graph_selection_line)).width / 2 - (callout.measuredWidth / 2)
        val calloutY = pointPos.y - wrapperPos.y - callout.measuredHeight
        // Rounded to whole pixels.
        callout.translationX = Math.rint(calloutX.toDouble()).toFloat()
        callout.translationY = Math.rint(calloutY.toDouble()).toFloat()
    }

    // Setting always clears the selection.
    var selectedPoint: PointF?
        get() = selection
        set(point) {
            selection = null
            graphView.touchPoint = selection
            updateSelection()
        }

    fun setSelectionListener(callback: SelectionListener) {
        this.callback = callback
    }

    /**
     * Fills the summary label with gain, plus span and optionally average grade when zoomed, and
     * toggles the edge tap indicators; it needs at least two points.
     */
    private fun updateLabels() {
        if (points.size < 2) {
            return
        }
        val graphLayout = graphView.graphLayout
        val ascentStr = elevationFormatter.formatDistance(graphLayout.ascent.toDouble())
        val descentStr = elevationFormatter.formatDistance(graphLayout.descent.toDouble())
        // Uses the single-value label when ascent and descent nearly cancel in sum; for example,
        // 200 and -199 give 1 / 200 = 0.005. An ascent of 0 makes the float division NaN or
        // infinite, so the two-value label is used.
        val gainStr = if (abs(graphLayout.descent + graphLayout.ascent) / graphLayout.ascent < 0.01) {
            String.format(context.getString(R.string.elevation_graph_gain_label_equal), ascentStr)
        } else {
            String.format(context.getString(R.string.elevation_graph_gain_label), ascentStr, descentStr)
        }
        val maxDistance = points.last().x
        // A visible span under 95% of the track counts as zoomed; for example, 3000 of 10000 gives
        // 0.3.
        if ((graphLayout.endDistance - graphLayout.startDistance) / maxDistance < 0.95) {
            // Zoomed in to a range. Update metadata about that range.
            val avgGradeStr = String.format(context.getString(R.string.elevation_graph_avg_grade_label), percentFormat.format(graphLayout.avgGrade.toDouble()))
            val deltaStr = deltaFormatter.formatDistance(graphLayout.endDistance.toDouble() - graphLayout.startDistance)
            if (graphView.showSegments) {
                (findViewById<TextView>(R.id.graph_elevation_label)).text =
                        context.getString(R.string.elevation_graph_delta_label_grade, deltaStr, gainStr, avgGradeStr)
            } else {
                (findViewById<TextView>(R.id.graph_elevation_label)).text =
                        context.getString(R.string.elevation_graph_delta_label, deltaStr, gainStr)
            }
            (findViewById<View>(R.id.graph_left_tap_indicator)).visibility =
                    if (Math.rint(offset.toDouble()).toFloat() >= padding.left) {
                        // The left indicator hides once the rounded offset reaches the left
                        // padding, meaning the track start is in view, and the right one hides
                        // once the track end reaches the right padding.
                        View.GONE
                    } else {
                        View.VISIBLE
                    }
            (findViewById<View>(R.id.graph_right_tap_indicator)).visibility =
                    if (Math.rint(offset.toDouble()).toFloat() <=
                            Math.rint((width - graphWidth - padding.right).toDouble()).toFloat()) {
                        View.GONE
                    } else {
                        View.VISIBLE
                    }
        } else {
            (findViewById<TextView>(R.id.graph_elevation_label)).text = gainStr
            (findViewById<View>(R.id.graph_left_tap_indicator)).visibility = View.GONE
            (findViewById<View>(R.id.graph_right_tap_indicator)).visibility = View.GONE
        }
    }

    /**
     * A RectF built fresh from the graph view's padding on each read, used only to hold four
     * padding values.
     */
    private val padding: RectF
        get() = RectF(graphView.paddingLeft.toFloat(), graphView.paddingTop.toFloat(),
                graphView.paddingRight.toFloat(), graphView.paddingBottom.toFloat())

    /**
     * Position of the down event that began the current touch; it decides whether a drag pans or
     * scrubs.
     */
    private var touchPoint = PointF(0f, 0f)
    private var focalPoint = PointF(0f, 0f)
    /**
     * Product of every pinch step since onScaleBegin.
     */
    private var scaleFactor: Float = 1f
    /**
     * Sets width and scroll for a pinch, keeping the point at focusFraction under the focal x. If
     * the width doubles from 2000 to 4000 with fraction 0.4 and focal x 300, the offset becomes
     * 300 - 1600 = -1300, and 1600 - 1300 = 300. When animated, on pinch end, it springs back to
     * the edges.
     */
    private fun applyZoom(factor: Float, point: PointF, animated: Boolean) {
        var newGraphWidth = scaleStartWidth * factor
        // Scaled past minimum size.
        if (newGraphWidth < width) {
            // Shrinking below the view width is damped. Pinching to half width gives 0.5, and with
            // a limit of 4 px softLimit returns about 0.257, so the width stays near 74% of the
            // view.
            newGraphWidth = width * (1 - softLimit((1 - newGraphWidth / width), dpToPx(2F, resources)))
        }
        // Keep the content under the focal point at the same place while zooming.
        var newOffset = point.x - focusFraction * newGraphWidth

        // If the graph view is wider than we are...
        if (newGraphWidth > width) {
            // Ensure the first left edge of original content + padding does not move right of the viewport's left edge + padding. If it does, softly end the drag.
            if (newOffset > padding.left) {
                // Overshoot past an edge is replaced by a softLimit of it, so dragging further
                // moves the graph less and less.
                newOffset = padding.left + softLimit(newOffset - padding.left, newGraphWidth)
            }
            // Ensure the last right edge of original content + padding does not move left of the viewport's right edge. If it does, softly end the drag.
            else if (newOffset + newGraphWidth < width - padding.right) {
                newOffset = width - padding.right - softLimit((width - padding.right) - (newOffset + newGraphWidth), newGraphWidth) - newGraphWidth
            }
        }

        // Both writes happen before the viewport update, because updateViewport reads padding from
        // the graph view while dispatchViewport takes the scroll as a parameter.
        offset = newOffset
        graphWidth = newGraphWidth

        updateViewport(-1f * newOffset)
        // Sent unanimated on every scale step.
        dispatchViewport(-1f * newOffset, newGraphWidth, false)
        // Animate snap back.
        if (animated) {
            var animate = false
            var endPoint = 0f
            // The graph animates back to whichever padded edge it overshot; a graph narrower than
            // the view instead zooms back to the whole track.
            if (newGraphWidth >= width) {
                if (newOffset > padding.left) {
                    animate = true
                    endPoint = padding.left
                } else if (newOffset < width - newGraphWidth - padding.right) {
                    animate = true
                    endPoint = width - newGraphWidth - padding.right
                }
            } else {
                zoomToRange(null, true, true)
            }
            if (animate) {
                val offsetAnimation = ValueAnimator.ofFloat(offset, endPoint)
                offsetAnimation.addUpdateListener { animation ->
                    val p = animation.animatedValue as Float
                    offset = p
                    updateViewport(-1f * p)
                    updateSelection()
                }
                offsetAnimation.interpolator = AccelerateInterpolator()
                offsetAnimation.duration = 300
                offsetAnimation.start()
                // The listener gets the snapped end position once, ahead of the animation.
                dispatchViewport(-1f * endPoint, newGraphWidth, true)
            }
        }
    }

    /**
     * Handles one event of a single-finger gesture in one of two modes. A drag that begins in the
     * left or right padding strip while zoomed pans the graph, with soft edges, snap back and
     * fling. Any other drag scrubs the selection. Lifting or cancelling always clears the
     * selection.
     */
    private fun handleTouch(event: MotionEvent) {
        if (event.action == MotionEvent.ACTION_DOWN) {
            touchPoint = PointF(event.x, event.y)
        }
        // If the swipe starts outside of the padded content box, and the graph view is wider than the view, follow the touch.
        if ((touchPoint.x < padding.left || width - touchPoint.x < padding.right) &&
                graphView.width > width) {
            if (event.action == MotionEvent.ACTION_DOWN) {
                // The fraction under the finger is fixed at the down event, so the graph then
                // follows the finger.
                focusFraction = (event.x - offset) / graphView.width
            }
            var finalizedOffset: Float = offset
            var finalizedWidth: Float = graphWidth
            // For now, only do this behavior for single finger drags.
            if (event.pointerCount == 1) {
                // Width stays the same during a pan; only the offset follows the finger.
                var currentOffset = event.x - focusFraction * graphWidth
                val newGraphWidth = graphWidth
                // If the graph view is wider than we are...
                if (newGraphWidth > width) {
                    // Ensure the first left edge of original content + padding does not move right of the viewport's left edge + padding. If it does, softly end the drag.
                    if (currentOffset > padding.left) {
                        currentOffset = padding.left + softLimit(currentOffset - padding.left, newGraphWidth)
                    }
                    // Ensure the last right edge of original content + padding does not move left of the viewport's right edge. If it does, softly end the drag.
                    else if (currentOffset + newGraphWidth < width - padding.right) {
                        currentOffset = (width - padding.right) - softLimit((width - padding.right) - (currentOffset + newGraphWidth), newGraphWidth) - newGraphWidth
                    }
                }
                finalizedOffset = currentOffset
                finalizedWidth = newGraphWidth
                offset = currentOffset
                graphWidth = newGraphWidth
                updateViewport(-1f * currentOffset)
                dispatchViewport(-1f * currentOffset, newGraphWidth, false)
            }
            // After finishing the drag, if the graph view is still wider than we are, animate it back into the
            // padded viewport view. Also animate w/ flings.
            if (event.action == MotionEvent.ACTION_UP) {
                // Pixels per second, which onTouchEvent computes on each move; the tracker is
                // non-null here because up events arrive after a down that created it.
                val velocity = velocityTracker!!.xVelocity
                var animate = false
                var endPoint = finalizedOffset

                if (finalizedOffset > padding.left) {
                    animate = true
                    endPoint = padding.left
                } else if (finalizedOffset < width - finalizedWidth - padding.right) {
                    animate = true
                    endPoint = width - finalizedWidth - padding.right
                }

                if (animate) {
                    val offsetAnimation = ValueAnimator.ofFloat(offset, endPoint)
                    offsetAnimation.addUpdateListener { animation ->
                        val p = animation.animatedValue as Float
                        offset = p
                        updateViewport(-1f * offset)
                    }
                    offsetAnimation.interpolator = DecelerateInterpolator()
                    offsetAnimation.duration = 300
                    offsetAnimation.start()
                    dispatchViewport(-1f * endPoint, finalizedWidth, true)
                }
                // Fling
                else if (abs(velocity) > 50) {
                    // The fling distance grows linearly with speed; 1000 px/s gives 1000 × -0.001
                    // / ln 0.99, about 99.5 px.
                    val deltaX = velocity * -0.001 / ln(0.99)
                    endPoint = finalizedOffset + deltaX.toFloat()
                    // A fling never carries the graph past either padded edge.
                    if (endPoint > padding.left) {
                        endPoint = padding.left
                    } else if (endPoint < width - finalizedWidth - padding.right) {
                        endPoint = width - finalizedWidth - padding.right
                    }

                    val offsetAnimation = ValueAnimator.ofFloat(offset, endPoint)
                    offsetAnimation.addUpdateListener { animation ->
                        val p = animation.animatedValue as Float
                        offset = p
                        updateViewport(-1f * offset)
                        // Unlike the snap back, the fling reports the viewport on every frame.
                        dispatchViewport(-1f * offset, finalizedWidth, false)
                    }
                    offsetAnimation.interpolator = DecelerateInterpolator()
                    offsetAnimation.duration = 300
                    offsetAnimation.start()
                }
            }
            return
        }

        // Scrubbing maps the finger's x to a distance along the whole track and interpolates
        // elevation there.
        if (event.pointerCount == 1) {
            val positionPercent = ((event.x - offset) / graphView.width).clampedTo(0f..1f)
            val position = (points.lastOrNull()?.x ?: 0f) * positionPercent
            val elevation: Float? = points.interpolatedValueAt(position)
            // Compute the grade over a window around the touch, clipped to the ends of the track.
            val graphRange: Float = 100f
            // For a track of 1000, a touch at 30 gives a window of 0..80, so the grade is the
            // elevation change divided by 80.
            val startDistance = max(0f, position - graphRange / 2)
            val endDistance = min(points.lastOrNull()?.x ?: 0f, position + graphRange / 2)
            val rangeDistance = endDistance - startDistance
            val windowStartElevation: Float? = points.interpolatedValueAt(startDistance)
            val windowEndElevation: Float? = points.interpolatedValueAt(endDistance)
            // Without both window elevations or with a zero-length window there is no grade, and
            // then the selection is not updated.
            val grade: Float? = if (windowStartElevation != null && windowEndElevation != null && rangeDistance > 0)
                (windowEndElevation - windowStartElevation) / rangeDistance
            else
                null
            if (elevation != null && grade != null) {
                val text = if (graphView.showSegments) {
                    context.getString(R.string.elevation_graph_popup_label_grade, elevationFormatter.formatDistance(elevation.toDouble()),
                            percentFormat.format(grade.toDouble()))
                } else {
                    elevationFormatter.formatDistance(elevation.toDouble())
                }
                (balloon.contentView.findViewById<View>(R.id.balloon_callout_text) as TextView).text = text
                val point = PointF(position, elevation)
                selection = point
                graphView.touchPoint = selection
                updateSelection()

                // Only the first scrub event signals a start; every event, including that one,
                // reports a move.
                if (event.action == MotionEvent.ACTION_DOWN) {
                    callback?.onSelectionStarted(point)
                }
                callback?.onSelectionMoved(point)
            }
        }
        if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
            // Uses the property setter, which also clears the graph's touch point and hides the
            // overlays.
            selectedPoint = null
            callback?.onSelectionCleared()
        }
    }

    /**
     * Sets the graph's bounds to the padded content slice visible at this scroll distance, in
     * graph coordinates.
     */
    private fun updateViewport(offset: Float) {
        val region = RectF(offset + padding.left, 0f,
                offset + padding.left + width - padding.left - padding.right, graphView.height.toFloat())
        graphView.bounds = region
    }

    /**
     * The width parameter is the graph width, which is why the visible width is read as
     * this.width; the region spans the whole view without padding.
     */
    private fun dispatchViewport(offset: Float, width: Float, animated: Boolean) {
        val region = RectF(offset, 0f, offset + this.width, graphView.height.toFloat())
        val graphLayout = graphView.computeGraphLayout(region, width)
        callback?.onViewportChanged(graphLayout, animated)
    }

    /**
     * Jumps to a distance range without animation or a listener callback.
     */
    fun zoomTo(range: ClosedFloatingPointRange<Float>) {
        zoomToRange(range, false, false)
    }

    override fun onScaleBegin(detector: StandardScaleGestureDetector): Boolean {
        scaling = true
        scaleFactor = 1f
        focalPoint = detector.focalPoint
        scaleStartWidth = graphWidth
        // The same fraction rule as a pan, applied to the pinch focal point.
        focusFraction = (detector.focalPoint.x - offset) / graphView.width
        return true
    }

    override fun onScale(detector: StandardScaleGestureDetector): Boolean {
        // The detector reports per-step factors, so they are multiplied into the running total.
        scaleFactor *= detector.scaleFactor
        focalPoint = detector.focalPoint
        applyZoom(scaleFactor, focalPoint, false)
        return true
    }

    /**
     * The final call is animated so the graph snaps inside its edges or resets to the full track.
     */
    override fun onScaleEnd(detector: StandardScaleGestureDetector, velocityX: Float, velocityY: Float) {
        scaling = false
        applyZoom(scaleFactor, focalPoint, true)
    }

    // Double tap zooms.
    override fun onDoubleTap(event: MotionEvent): Boolean {
        // Tap position converted to a distance along the track.
        val positionPercent = ((event.x - offset) / graphView.width).clampedTo(0f..1f)
        val maxDistance = points.lastOrNull()?.x ?: 0f
        val position = maxDistance * positionPercent
        // If we are zoomed in, unzoom.
        if (graphView.width > width - padding.left - padding.right) {
            // A graph wider than the padded content area counts as zoomed in.
            zoomToRange(null, true, true)
        } else {
            // At most 4 miles (in meters).
            val graphRange: Float = min(maxDistance / 4, 6437.376f)
            // The window is shifted, not shrunk, to stay within the track.
            val rangeStart = (position - graphRange / 2).clampedTo(0f..(maxDistance - graphRange))
            // For a track of 10000 the window is 2500, so a tap at 9500 starts at 8250, is clamped
            // to 7500, and gives 7500..10000.
            zoomToRange(rangeStart..(rangeStart + graphRange), true, true)
        }
        return true
    }

    // Double touch or double touch + up, and other boring events that we must have.
    override fun onDoubleTapEvent(event: MotionEvent): Boolean {
        return true
    }

    /**
     * Any size or position change resets the zoom to the whole track, without animation or a
     * callback.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        if (changed) {
            zoomToRange(null, false, false)
        }
        Timber.d("onLayout $changed $width")
    }

    override fun onSingleTapConfirmed(event: MotionEvent): Boolean {
        return true
    }

    /**
     * Returning true on down keeps the detector delivering scroll, tap and double-tap events.
     */
    override fun onDown(event: MotionEvent): Boolean {
        return true
    }

    override fun onShowPress(event: MotionEvent) {
    }

    override fun onLongPress(event: MotionEvent) {
    }

    // Single-finger scrolls are routed to handleTouch, starting with the initial down event.
    override fun onScroll(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
        // Pinches and multi-finger moves are left to the scale detector.
        if (scaling || e2.pointerCount > 1) {
            return false
        }
        // The first scroll replays the down event so handleTouch can record where the touch began.
        if (!scrollStarted) {
            scrollStarted = true
            handleTouch(e1)
        } else {
            handleTouch(e2)
        }
        return true
    }

    override fun onFling(e1: MotionEvent, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
        return false
    }

    override fun onSingleTapUp(event: MotionEvent): Boolean {
        // Scroll distance that centers the tapped spot, clamped so the graph can move at most one
        // padding width past either end.
        val endOffset = (event.x - offset - width / 2).clampedTo(-1f * padding.left..graphView.width - width.toFloat() + padding.right)
        val offsetAnimation = ValueAnimator.ofFloat(offset, -1f * endOffset)
        offsetAnimation.addUpdateListener { animation ->
            val p = animation.animatedValue as Float
            offset = p
            updateViewport(-1f * offset)
        }
        offsetAnimation.interpolator = LinearInterpolator()
        offsetAnimation.duration = 300
        offsetAnimation.start()
        // The final viewport is sent once, at the start of the animation.
        dispatchViewport(endOffset, graphWidth, true)
        return true
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        Timber.d("size changed $oldw $w")
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Both detectors see every event before the velocity and scroll bookkeeping below.
        gestureDetector.onTouchEvent(event)
        gestureManager.onTouchEvent(event)
        val action = event.actionMasked
        when (action) {
            MotionEvent.ACTION_DOWN -> {
                if (velocityTracker == null) {
                    // One tracker is kept across gestures and cleared on each new down.
                    velocityTracker = VelocityTracker.obtain()
                } else {
                    velocityTracker?.clear()
                }
                velocityTracker?.addMovement(event)
            }
            MotionEvent.ACTION_MOVE -> {
                velocityTracker?.addMovement(event)
                // Units of 1000 give velocity in pixels per second.
                velocityTracker?.computeCurrentVelocity(1000)
            }
            MotionEvent.ACTION_CANCEL -> {
                // After a cancel the tracker is released, and handleTouch still receives the event
                // so the selection clears.
                velocityTracker?.recycle()
                velocityTracker = null
                if (scrollStarted) {
                    handleTouch(event)
                    scrollStarted = false
                }
                Timber.d("motion event cancelled")
            }
            MotionEvent.ACTION_UP -> {
                if (scrollStarted) {
                    handleTouch(event)
                    scrollStarted = false
                }
            }
        }
        // Consuming every event keeps the whole gesture stream coming to this view.
        return true
    }

    // softLimit returns a value between 0 and max that grows with |x| and approaches max asymptotically.
    private fun softLimit(x: Float, max: Float): Float {
        // For small x the result is about 0.55 × x. For x = 100 and max = 1000 it is 55000 / 1055,
        // about 52.1, and for large x it nears 1000.
        val spread = 0.55F
        return (abs(x) * spread * max) / (abs(x) * spread + max)
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        // When unit system settings change, we need to update label text and update the graph view.
        if (key == "fph_units") {
            // Both formatters get the newly resolved unit system before the labels are rebuilt and
            // the graph redraws.
            val system = DistanceUnit.resolveUnits(context)
            deltaFormatter.unitSystem = system
            elevationFormatter.unitSystem = system
            updateLabels()
            graphView.invalidate()
        }
    }
}
