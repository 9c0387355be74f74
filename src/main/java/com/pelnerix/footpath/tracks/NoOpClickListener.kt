/*
 * A dialog click listener that ignores every click, whichever button was pressed.
 */
package com.pelnerix.footpath.tracks

import android.content.DialogInterface

internal object NoOpClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // No-op
    }
}
