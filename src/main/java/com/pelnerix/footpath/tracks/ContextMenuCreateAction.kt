package com.pelnerix.footpath.tracks

import android.view.Menu
import com.afollestad.materialcab.attached.AttachedCab

internal class ContextMenuCreateAction(private val fragment: TrackListFragment) :
    (AttachedCab, Menu) -> Unit {
    /**
     * Ignores both arguments and rebinds the track and filtered adapters.
     */
    override fun invoke(cab: AttachedCab, menu: Menu) {
        fragment.adapter.notifyDataSetChanged()
        fragment.filteredAdapter.notifyDataSetChanged()
    }
}
