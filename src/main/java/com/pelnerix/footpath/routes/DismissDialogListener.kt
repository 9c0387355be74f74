/*
 * Dialog click listener that ignores both the dialog and the clicked button.
 */
package com.pelnerix.footpath.routes

import android.content.DialogInterface

private object DismissDialogListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, id: Int) {}
}
