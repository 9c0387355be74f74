/*
 * Draws a copy of the section header for the topmost visible row over the top of a RecyclerView,
 * so the header stays pinned while its section scrolls. Each draw walks back from the first child
 * to the nearest position the isHeader predicate accepts, then binds, measures and lays out a
 * holder for it and keeps that holder in cachedHeader. StickyHeaderObserver clears that cache when
 * the adapter changes, and StickyHeaderTouchListener reads its bottom edge to claim taps that
 * start over the pinned header. When the next header reaches the pinned one, the pinned copy is
 * pushed upward and can also be faded.
 */
package com.pelnerix.footpath.ui

import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.RectF
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * isHeader receives adapter positions and must answer for every position from 0 up to the top
 * child's.
 */
class StickyHeaderDecoration(parent: RecyclerView, private val fadeHeader: Boolean = false, private val isHeader: (Int) -> (Boolean)) : RecyclerView.ItemDecoration() {
    /**
     * Adapter position paired with its bound holder; reused only while both the position and the
     * adapter's view type for it match.
     */
    internal var cachedHeader: Pair<Int, RecyclerView.ViewHolder>? = null

    /**
     * If parent has no adapter yet, no data observer is registered, so nothing clears the cache
     * when data changes.
     */
    init {
        parent.adapter?.registerAdapterDataObserver(StickyHeaderObserver(this))
        parent.addOnLayoutChangeListener(StickyHeaderLayoutListener(this))
        parent.addOnItemTouchListener(StickyHeaderTouchListener(this))
    }

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val topChild = parent.getChildAt(0) ?: return
        var topChildPosition = parent.getChildAdapterPosition(topChild)

        if (topChildPosition == RecyclerView.NO_POSITION) {
            return
        }

        // Scans backwards from the top child; for example, if rows 3 and 7 are headers and row 9
        // is on top, the loop stops at 7. Going below 0 means no header precedes the top row, and
        // nothing is drawn.
        val headerPosition = parent.adapter?.let {
            while (!isHeader(topChildPosition)) {
                topChildPosition--
                if (topChildPosition < 0) {
                    topChildPosition = RecyclerView.NO_POSITION
                    break
                }
            }
            topChildPosition
        } ?: RecyclerView.NO_POSITION

        if (headerPosition == RecyclerView.NO_POSITION) return

        parent.adapter?.let { adapter ->
            val correctDecoration = adapter.getItemViewType(headerPosition)
            // The cached holder is reused only when it was bound for the same position and view
            // type; otherwise a new holder is created, bound, measured and laid out once. That
            // view is never added to the parent, which is why it is measured and laid out by hand.
            val headerHolder =
                cachedHeader?.takeIf { it.first == headerPosition && it.second.itemViewType == correctDecoration }?.second ?: parent.adapter?.createViewHolder(parent, correctDecoration)
                    ?.also { holder ->
                        parent.adapter?.bindViewHolder(holder, headerPosition)
                        val header = holder.itemView
                        // Width is bounded by the list width less horizontal padding, while the
                        // height is left unconstrained so the header takes its natural height.
                        val widthSpec = View.MeasureSpec.makeMeasureSpec(parent.width, View.MeasureSpec.EXACTLY)
                        val heightSpec = View.MeasureSpec.makeMeasureSpec(parent.height, View.MeasureSpec.UNSPECIFIED)
                        header.measure(ViewGroup.getChildMeasureSpec(
                            widthSpec,
                            parent.paddingLeft + parent.paddingRight,
                            header.layoutParams.width
                        ),
                            ViewGroup.getChildMeasureSpec(
                                heightSpec,
                                parent.paddingTop + parent.paddingBottom,
                                header.layoutParams.height
                            ))
                        // Layout the view to get the current width and height.
                        header.layout(0, 0, header.measuredWidth, header.measuredHeight)
                        // Caching lets later frames skip the create, bind and measure work until
                        // the observer clears it.
                        cachedHeader = headerPosition to holder
                    }
            if (headerHolder != null) {
                // sticky is the y where the pinned header ends; for example, a 48 px header with
                // 16 px top padding gives 64.
                var sticky = headerHolder.itemView.bottom + parent.paddingTop
                var targetChildView: View? = null
                // Find the child that crosses the bottom edge of the header
                for (i in 0 until parent.childCount) {
                    val child = parent.getChildAt(i)
                    val bounds = Rect()
                    parent.getDecoratedBoundsWithMargins(child, bounds)
                    // Picks the first child whose decorated bounds straddle that line, with its
                    // top at or above the line and its bottom below it.
                    if (bounds.bottom > sticky && bounds.top <= sticky) {
                        targetChildView = child
                        break
                    }
                }
                // If no child crosses the line, nothing is drawn this frame.
                if (targetChildView != null) {
                    // When that child is itself a header, the pinned copy is drawn with its bottom
                    // on the child's top, so the incoming header pushes it up.
                    if (isHeader(parent.getChildAdapterPosition(targetChildView))) {
                        val offsetY = parent.getPaddingTop()
                        // If the next view is supposed to be another sticky header,
                        // restrict the size of this header to its actual size
                        c.save()
                        // Clipping to the header-sized band below the top padding hides whatever
                        // part has been pushed above it.
                        if (!fadeHeader) {
                            c.clipRect(0, offsetY, c.width, offsetY + headerHolder.itemView.height)
                        }
                        else {
                            // Alpha follows how far the next header's top lies below the padding;
                            // for example, top 40, padding 16 and height 48 give 0.5, which yields
                            // alpha 127.
                            val fadeRatio = (targetChildView!!.top - offsetY).toFloat() / targetChildView!!.height
                            c.saveLayerAlpha(RectF(0f, 0f, c.width.toFloat(), c.height.toFloat()), (fadeRatio * 255).toInt())
                        }
                        c.translate(0f, (targetChildView.top - headerHolder.itemView.height).toFloat())
                        headerHolder.itemView.draw(c)
                        // saveLayerAlpha added a second saved state, so it needs its own restore
                        // before the outer save is undone.
                        if (fadeHeader) {
                            c.restore()
                        }
                        c.restore()
                        return
                    } else {
                        // Otherwise the header is drawn unmoved at the top padding.
                        val offsetY = parent.getPaddingTop()
                        c.save()
                        // there's no sticky header coming up, disregard sticky constraints and
                        // just paint the header above the previous child
                        c.translate(0f, offsetY.toFloat())
                        headerHolder.itemView.draw(c)
                        c.restore()
                    }
                }
            }
        }
    }
}
