/*
 * Wraps a Kotlin lambda as a DialogInterface.OnClickListener, passing the dialog and the pressed
 * button index through unchanged.
 */
package com.pelnerix.footpath.ui

import android.content.DialogInterface

internal class DialogClickAdapter internal constructor(private val listener: (DialogInterface, Int) -> Unit) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        listener(dialog, which)
    }
}
