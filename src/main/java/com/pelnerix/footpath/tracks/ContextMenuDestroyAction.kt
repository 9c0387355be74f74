package com.pelnerix.footpath.tracks

import com.afollestad.materialcab.attached.AttachedCab
import com.pelnerix.footpath.MainActivity

internal class ContextMenuDestroyAction(private val fragment: TrackListFragment) :
    (AttachedCab) -> Boolean {
    override fun invoke(cab: AttachedCab): Boolean {
        // Selection is cleared before both adapters rebind, then action mode is dismissed.
        fragment.model.clearSelection()
        fragment.adapter.notifyDataSetChanged()
        fragment.filteredAdapter.notifyDataSetChanged()

        (fragment.activity as? MainActivity)?.dismissActionMode()

        return true
    }
}
