package com.pelnerix.footpath.routes

import android.view.Menu
import g.a.a.b.b

private class ActionModeCallback(
    private val owner: RouteListSheetConfigurer
) : (b, Menu) -> Unit {

    /**
     * Both adapters are cleared so no selection survives in either list.
     */
    override fun invoke(cab: b, menu: Menu) {
        owner.fragment.adapter.clearSelection()
        owner.fragment.filteredAdapter.clearSelection()
    }
}
