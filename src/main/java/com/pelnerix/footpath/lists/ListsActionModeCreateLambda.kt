package com.pelnerix.footpath.lists

import android.view.Menu
import com.afollestad.materialcab.attached.AttachedCab

// Called when the contextual action bar is created
internal class ListsActionModeCreateLambda (private val owner: ListsFragment) : (AttachedCab, Menu) -> Unit {
    override fun invoke(cab: AttachedCab, menu: Menu) {
        // Resets the adapter's animation index each time the bar is created.
        owner.adapter.resetAnimationIndex()
    }
}
