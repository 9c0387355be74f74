package com.pelnerix.footpath.tracks

import android.view.Menu

internal class ContextMenuCreateAction(private val fragment: TrackListFragment) :
    (g.a.a.b.b, Menu) -> Unit {
    /**
     * Ignores both arguments and runs k on the track and section adapters.
     */
    override fun invoke(cab: g.a.a.b.b, menu: Menu) {
        fragment.trackAdapter.k()
        fragment.sectionAdapter.k()
    }
}
