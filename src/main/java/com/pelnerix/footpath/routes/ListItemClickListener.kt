/*
 * Maps the chosen dialog item to a fragment action: index 0 shares the list, 1 opens the export
 * dialog, and any other index does nothing.
 */
package com.pelnerix.footpath.routes

import android.content.DialogInterface

private class ListItemClickListener(
    private val fragment: RouteListFragment
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) = when (which) {
        0 -> fragment.shareList()
        1 -> fragment.showExportDialog()
        else -> {}
    }
}
