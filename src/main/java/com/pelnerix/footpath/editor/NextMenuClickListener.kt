/*
 * Handles the editor's next-step popup menu. Each recognised item logs its button press, then
 * opens the save or export dialog, toggles the graph sheet, or starts sharing the route URL.
 */
package com.pelnerix.footpath.editor

import android.view.MenuItem
import android.widget.PopupMenu
import androidx.lifecycle.lifecycleScope
import com.pelnerix.footpath.R
import com.pelnerix.footpath.analytics.Analytics
import kotlinx.coroutines.launch

internal class NextMenuClickListener(private val editor: EditorFragment) :
  PopupMenu.OnMenuItemClickListener {
  override fun onMenuItemClick(item: MenuItem): Boolean {
    when (item.itemId) {
      R.id.action_editor_save_route -> {
        Analytics.logButtonPressed("editor", "next-menu.save")
        editor.showSaveRouteDialog()
      }
      R.id.action_editor_navigate -> {
        Analytics.logButtonPressed("editor", "next-menu.navigate")

        // Navigate toggles the graph sheet only while isCueSheetExpandedFor is false; otherwise
        // the tap is logged and nothing else happens.
        if (!editor.isCueSheetExpandedFor) {
          editor.toggleGraphSheet()
        }
      }
      R.id.action_editor_export -> {
        Analytics.logButtonPressed("editor", "next-menu.export")
        editor.showExportDialog()
      }
      R.id.action_editor_share_url -> {
        Analytics.logButtonPressed("editor", "next-menu.url")
        // The curtain shows while the share coroutine uploads the route; the coroutine hides it again.
        editor.showProgressCurtain()
        editor.lifecycleScope.launch { shareRouteCoroutine(editor, editor.modelFor.route) }
      }
      else -> return false
    }

    return true
  }
}
