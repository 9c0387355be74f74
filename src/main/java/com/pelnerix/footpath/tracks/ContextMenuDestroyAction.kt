package com.pelnerix.footpath.tracks

import com.pelnerix.footpath.MainActivity

internal class ContextMenuDestroyAction(private val fragment: TrackListFragment) :
    (g.a.a.b.b) -> Boolean {
    override fun invoke(cab: g.a.a.b.b): Boolean {
        // Selection is cleared before both adapters run k, then action mode is dismissed.
        fragment.viewModel.clearSelection()
        fragment.trackAdapter.k()
        fragment.sectionAdapter.k()

        (fragment.activity as? MainActivity)?.dismissActionMode()

        return true
    }
}
