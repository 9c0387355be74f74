/*
 * Dialog button listener that just dismisses the dialog it was clicked in.
 */
package com.pelnerix.footpath.tracks

import android.content.DialogInterface

internal object DismissClickListener : DialogInterface.OnClickListener {
    override fun onClick(
        di: DialogInterface?,
        which: Int,
    ) = di!!.dismiss()
}
