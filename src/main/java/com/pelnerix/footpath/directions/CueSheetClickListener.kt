/*
 * Dispatches a cue sheet click by an integer action code. 0 hands off to the activity callback, 1
 * runs the view's navigate handler and notifies the callback, and 2 opens purchase.
 */
package com.pelnerix.footpath.directions

import android.view.View
import com.pelnerix.footpath.analytics.Analytics

class CueSheetClickListener(
    private val action: Int,
    private val cueSheet: CueSheetView,
) : View.OnClickListener {
    override fun onClick(view: View?) {
        // Codes other than 0, 1 and 2 do nothing, and only 0 and 1 log the press.
        when (action) {
            0 -> {
                cueSheet.callback?.onActivityButtonClicked()
                Analytics.logButtonPressed("cue-sheet", "activity-button")
            }
            1 -> {
                cueSheet.onNavigateClicked()
                cueSheet.callback?.onNavigateRequested()
                Analytics.logButtonPressed("cue-sheet", "navigate-button")
            }
            2 -> {
                if (cueSheet.viewModel.isEliteLocked)
                    cueSheet.launchPurchase()
            }
        }
    }
}
