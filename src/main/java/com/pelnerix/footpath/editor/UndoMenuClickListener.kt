/*
 * Popup menu handler with a single action: clear logs the press and clears the route in the model.
 */
package com.pelnerix.footpath.editor

import android.view.MenuItem
import android.widget.PopupMenu
import com.pelnerix.footpath.R
import com.pelnerix.footpath.analytics.Analytics

internal class UndoMenuClickListener(private val editor: EditorFragment) :
    PopupMenu.OnMenuItemClickListener {
    override fun onMenuItemClick(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_clear -> {
                Analytics.logButtonPressed("editor", "undo-menu.clear")
                editor.modelFor.clearRoute()
            }
        }
        // Returns true for every item id, including unrecognised ones, so each click counts as
        // handled.
        return true
    }
}
