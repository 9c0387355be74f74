package com.pelnerix.footpath.directions

import android.view.View

/* Events on the cue sheet should be consumed by the cue sheet */
internal object CueSheetNoOpClickListener : View.OnClickListener {
    /**
     * Empty by design: having a listener makes the view clickable, so it swallows taps.
     */
    override fun onClick(v: View?) {}
}
