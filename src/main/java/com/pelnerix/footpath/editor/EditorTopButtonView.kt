/*
 * Switches a top bar between a search menu and a row of editor buttons by showing one and hiding
 * the other. The view starts in search mode without changing any visibility, so the first state on
 * screen comes only from the layout. Each switch returns early when the view is already in the
 * requested mode.
 */
package com.pelnerix.footpath.editor

import android.content.Context
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout
import com.pelnerix.footpath.R
import com.pelnerix.footpath.utils.gone
import com.pelnerix.footpath.utils.show

class EditorTopButtonView : ConstraintLayout {
  constructor(context: Context, attributes: AttributeSet? = null) : super(
    context, attributes, 0
  ) {
    inflate(context, R.layout.editor_top_button_view, this)
    // The property has no initializer, so it is set here directly instead of through
    // showSearchMode.
    mode = EditorTopButtonMode.SEARCH
  }

  /**
   * The current operating mode. Determines which children are invisible / gone.
   */
  private enum class EditorTopButtonMode {
    SEARCH,
    EDITOR,
  }

  /**
   * Records which children are visible, so it must change together with every show or gone call.
   */
  private var mode: EditorTopButtonMode

  fun showEditorMode() {
    if (mode == EditorTopButtonMode.EDITOR) return
    findViewById<ConstraintLayout>(R.id.editor_buttons)?.show()
    findViewById<EditorSearchMenuView>(R.id.editor_menu_search_view)?.gone()
    mode = EditorTopButtonMode.EDITOR
  }

  fun showSearchMode() {
    if (mode == EditorTopButtonMode.SEARCH) return
    findViewById<ConstraintLayout>(R.id.editor_buttons)?.gone()
    findViewById<EditorSearchMenuView>(R.id.editor_menu_search_view)?.show()
    mode = EditorTopButtonMode.SEARCH
  }
}
