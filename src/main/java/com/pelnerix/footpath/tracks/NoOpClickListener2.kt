/*
 * Empty button listener; the delete dialog's cancel button uses it.
 */
package com.pelnerix.footpath.tracks

import android.content.DialogInterface

internal object NoOpClickListener2 : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {}
}
