/*
 * Responds to taps on the contextual action bar's menu. Any item other than delete is consumed
 * with no effect. Delete logs an analytics event and opens a confirmation dialog whose cancel
 * button uses the no-op listener and whose confirm button hands the owning fragment to
 * ConfirmDeleteListener. Returning true marks every tap as handled.
 */
package com.pelnerix.footpath.lists

import android.view.MenuItem
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.pelnerix.footpath.R
import com.pelnerix.footpath.analytics.Analytics

// Handles taps on the contextual action bar's menu items
internal class ListsContextMenuItemLambda (private val owner: ListsFragment) : (MenuItem) -> Boolean {
    override fun invoke(menuItem: MenuItem): Boolean {
        if (menuItem.itemId != R.id.action_delete_list) {
            return true
        }

        Analytics.logButtonPressed("lists", "context-menu.delete")


        MaterialAlertDialogBuilder(owner.requireActivity())
            .setTitle(R.string.lists_delete_alert_title)
            .setMessage(R.string.lists_delete_alert_subtitle)
            .setNegativeButton(R.string.button_cancel, DialogNoOpClickListener)
            .setPositiveButton(R.string.lists_delete_alert_delete, ConfirmDeleteListener(owner))
            .show()

        return true
    }
}
