package com.pelnerix.footpath.tracks

import com.pelnerix.footpath.R
import g.a.a.a
import g.a.a.u
import g.a.a.v
import g.a.a.w
import g.a.a.x

internal class ContextMenuConfigureAction(private val fragment: TrackListFragment) :
    (g.a.a.b.b) -> Unit {
    override fun invoke(materialDialog: g.a.a.b.b) {
        // Sets the selection title, context menu, colours and the three actions, then calls u
        // last.
        materialDialog.w(null, fragment.viewModel.selectionTitle())
        materialDialog.b(R.menu.context_menu_track_list)
        materialDialog.x(R.color.colorOnSecondary)
        materialDialog.v(R.color.colorOnSecondary)
        materialDialog.a(R.color.secondaryColor)
        materialDialog.c(ContextMenuCreateAction(fragment))
        materialDialog.f(ContextMenuItemClickAction(fragment))
        materialDialog.i(ContextMenuDestroyAction(fragment))
        materialDialog.u()
    }
}
