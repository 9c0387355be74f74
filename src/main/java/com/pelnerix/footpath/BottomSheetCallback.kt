/*
 * Passes bottom-sheet state changes on to the main activity. Reaching the expanded state shows the
 * menu and reaching the hidden state hides it, each only when the activity's stored sheet state
 * differs; every other state is just logged.
 */
package com.pelnerix.footpath

import android.view.View
import com.google.android.material.bottomsheet.BottomSheetBehavior
import timber.log.Timber

class BottomSheetCallback(private val activity: MainActivity):
    BottomSheetBehavior.BottomSheetCallback() {

    override fun onSlide(bottomSheet: View, slideOffset: Float) {
    }

    override fun onStateChanged(bottomSheet: View, newState: Int) {
        when(newState) {
            BottomSheetBehavior.STATE_EXPANDED -> {
                // Comparing with the activity's stored state stops the menu from being shown again
                // when the sheet was already expanded.
                if (newState != activity.bottomSheetState) {
                    // Menu is shown at expanded state
                    activity.showMenu()
                }
            }
            BottomSheetBehavior.STATE_HIDDEN -> {
                if (newState != activity.bottomSheetState) {
                    activity.hideMenu()
                }
            }
            BottomSheetBehavior.STATE_COLLAPSED -> {
                Timber.d("Bottom state collapsed")
            }
            BottomSheetBehavior.STATE_HALF_EXPANDED -> {
                Timber.d("Bottom state half expanded")
            }
            else -> Timber.d("Bottom state $newState")
        }
    }
}
