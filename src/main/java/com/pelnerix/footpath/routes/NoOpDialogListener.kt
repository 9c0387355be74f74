/*
 * Dialog click listener whose onClick ignores its dialog and button index.
 */
package com.pelnerix.footpath.routes

import android.content.DialogInterface

private object NoOpDialogListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {}
}
