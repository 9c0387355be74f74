/*
 * Dialog click listener that does nothing, for buttons needing only dismissal.
 */
package com.pelnerix.footpath.lists

import android.content.DialogInterface

internal object DialogNoOpClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {}
}
