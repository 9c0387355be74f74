/*
 * A ConstraintLayout that fills itself from the editor search menu layout, whether it is built in
 * code or inflated from XML with attributes.
 */
package com.pelnerix.footpath.editor

import android.content.Context
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout
import com.pelnerix.footpath.R

/**
 * Search menu UI shown in the editor.
 */
class EditorSearchMenuView : ConstraintLayout {

  constructor(context: Context, attributes: AttributeSet? = null) : super(
    context,
    attributes,
    0
  ) {
    inflate(context, R.layout.editor_search_menu_view, this)
  }

}
