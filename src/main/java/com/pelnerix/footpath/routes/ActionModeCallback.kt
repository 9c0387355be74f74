/*
 * When invoked with the contextual action bar and its menu, ignores both and redraws both adapters
 * of the owner's fragment.
 */
package com.pelnerix.footpath.routes

import android.view.Menu
import com.afollestad.materialcab.attached.AttachedCab

internal class ActionModeCallback(
    private val owner: RouteListSheetConfigurer
) : (AttachedCab, Menu) -> Unit {

    override fun invoke(cab: AttachedCab, menu: Menu) {
        owner.fragment.adapter.notifyDataSetChanged()
        owner.fragment.filteredAdapter.notifyDataSetChanged()
    }
}
