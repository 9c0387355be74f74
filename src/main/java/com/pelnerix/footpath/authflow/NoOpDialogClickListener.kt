/*
 * Dialog click listener that does nothing, for buttons that need no action.
 */
package com.pelnerix.footpath.authflow

import android.content.DialogInterface

object NoOpDialogClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) = Unit
}
