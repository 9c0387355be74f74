/*
 * Forwards a tap on a cue row to the holder's cue sheet view, then runs the extra action.
 */
package com.pelnerix.footpath.directions

import android.view.View

/**
 * Custom listener to handle clicks
 */
internal class CueSheetItemClickListener(
  private val owner: CueSheetView.CueViewHolder,
  private val item: CueSheetItem,
  private val onClickAction: () -> Unit
) : View.OnClickListener {
  override fun onClick(v: View?) {
    // The sheet is told about the click before onClickAction runs.
    owner.cueSheetView.onCueClicked(item)
    onClickAction()
  }
}
