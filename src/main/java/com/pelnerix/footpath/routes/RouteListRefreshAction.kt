/*
 * Runs when the route list's action bar is destroyed. It clears the selection, saves the list if
 * it was modified, redraws both adapters and dismisses MainActivity's action mode when the
 * fragment is hosted there.
 */
package com.pelnerix.footpath.routes

import com.afollestad.materialcab.attached.AttachedCab
import com.pelnerix.footpath.MainActivity

class RouteListRefreshAction(private val owner: RouteListSheetConfigurer) : (AttachedCab) -> Boolean {
    override fun invoke(v: AttachedCab): Boolean {
        owner.fragment.viewModel.clearSelection()
        owner.fragment.viewModel.saveListIfModified()
        owner.fragment.adapter.notifyDataSetChanged()
        owner.fragment.filteredAdapter.notifyDataSetChanged()

        val mainActivity = owner.fragment.activity as? MainActivity
        mainActivity?.dismissActionMode()
        return true
    }
}
