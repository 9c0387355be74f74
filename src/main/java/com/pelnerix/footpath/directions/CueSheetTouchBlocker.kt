package com.pelnerix.footpath.directions

import android.view.MotionEvent
import android.view.View

/* Events on the cue sheet should be consumed by the cue sheet */
internal object CueSheetTouchBlocker : View.OnTouchListener {
    /**
     * Returning true consumes every touch, so none pass through.
     */
    override fun onTouch(v: View?, event: MotionEvent?): Boolean = true
}
