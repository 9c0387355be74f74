/*
 * Dialog click callback that opens settings, whichever button was pressed.
 */
package com.pelnerix.footpath

import android.content.DialogInterface

class DialogClickHandler(
    private val activity: MainActivity
): (DialogInterface, Int) -> Unit {
    override fun invoke(dialog: DialogInterface, which: Int) {
        activity.showSettings()
    }
}
