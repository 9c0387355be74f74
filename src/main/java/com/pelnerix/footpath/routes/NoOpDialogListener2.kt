/*
 * Dialog button listener whose click does nothing, leaving the dialog to close itself.
 */
package com.pelnerix.footpath.routes

import android.content.DialogInterface

object NoOpDialogListener2 : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
    }
}
