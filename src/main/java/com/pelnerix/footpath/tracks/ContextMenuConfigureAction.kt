/*
 * Builds the contextual action bar for a track-list selection. It takes its title from the
 * fragment's model and adds a fixed menu and colours, then hands the create, item-tap and destroy
 * callbacks to handler classes that share the same fragment.
 */
package com.pelnerix.footpath.tracks

import com.afollestad.materialcab.attached.AttachedCab
import com.pelnerix.footpath.R

internal class ContextMenuConfigureAction(private val fragment: TrackListFragment) :
    (AttachedCab) -> Unit {
    override fun invoke(materialDialog: AttachedCab) {
        // Sets the selection title, context menu, colours and the three actions, then slides the
        // bar in last.
        materialDialog.title(literal = fragment.model.selectionTitle)
        materialDialog.menu(R.menu.context_menu_track_list)
        materialDialog.titleColor(R.color.colorOnSecondary)
        materialDialog.subtitleColor(R.color.colorOnSecondary)
        materialDialog.backgroundColor(R.color.secondaryColor)
        materialDialog.onCreate(ContextMenuCreateAction(fragment))
        materialDialog.onSelection(ContextMenuItemClickAction(fragment))
        materialDialog.onDestroy(ContextMenuDestroyAction(fragment))
        materialDialog.slideDown()
    }
}
