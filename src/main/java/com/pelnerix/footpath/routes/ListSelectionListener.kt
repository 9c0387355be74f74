package com.pelnerix.footpath.routes

import android.content.DialogInterface
import com.pelnerix.footpath.models.TrackSortField
import kotlin.jvm.internal.Ref

private class ListSelectionListener(
    private val fragment: RouteListFragment,
    private val items: Ref.ObjectRef<List<Pair<String, TrackSortField>>>
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        // which indexes items directly, so their order must match the dialog's; out of range
        // throws.
        fragment.viewModel.setSort(items.element[which].second)
        dialog.dismiss()
    }
}
