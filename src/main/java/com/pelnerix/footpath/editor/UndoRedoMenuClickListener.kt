/*
 * Popup menu handler for clear and redo; each logs its press, then calls the model's clearRoute or
 * redo.
 */
package com.pelnerix.footpath.editor

import android.view.MenuItem
import android.widget.PopupMenu
import com.pelnerix.footpath.R
import com.pelnerix.footpath.analytics.Analytics

internal class UndoRedoMenuClickListener(private val editor: EditorFragment) :
    PopupMenu.OnMenuItemClickListener {
    override fun onMenuItemClick(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_clear -> {
                Analytics.logButtonPressed("editor", "undo-menu.clear")
                editor.modelFor.clearRoute()
            }
            R.id.action_redo -> {
                Analytics.logButtonPressed("editor", "undo-menu.redo")
                editor.modelFor.redo()
            }
        }
        // Any other item id falls through and still returns true, reporting the click as handled.
        return true
    }
}
