package com.pelnerix.footpath.lists

import com.afollestad.materialcab.attached.AttachedCab
import com.pelnerix.footpath.MainActivity

// Clears the selection and saves pending changes when the contextual action bar is destroyed
internal class ListsActionModeDoneLambda (private val owner: ListsFragment) : (AttachedCab) -> Boolean {
    override fun invoke(cab: AttachedCab): Boolean {
        // Changes made while the bar was open are saved once, as it closes.
        owner.viewModel.clearSelection()
        owner.viewModel.saveToDatabaseIfNeeded()
        owner.adapter.resetAnimationIndex()
        (owner.getActivity() as? MainActivity)?.dismissActionMode()
        return true
    }
}
