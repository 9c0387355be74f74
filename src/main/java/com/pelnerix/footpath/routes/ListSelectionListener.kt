/*
 * Applies the sort field paired with the clicked position, then dismisses the dialog.
 */
package com.pelnerix.footpath.routes

import android.content.DialogInterface
import com.pelnerix.footpath.models.TrackSortField

internal class ListSelectionListener(
    private val fragment: RouteListFragment,
    private val items: List<Pair<TrackSortField, String>>
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        // which must be a valid index into items, or the lookup throws.
        fragment.viewModel.setSort(items[which].first)
        dialog.dismiss()
    }
}
