/*
 * Once a list is chosen, asks the view model to add the routes to it and shows a short snackbar
 * confirmation.
 */
package com.pelnerix.footpath.routes

import com.google.android.material.snackbar.Snackbar
import com.pelnerix.footpath.R
import com.pelnerix.footpath.models.List

internal class SavedToListHandler(
    val fragment: RouteListFragment
) : (List) -> Unit {

    override fun invoke(list: List) {
        fragment.viewModel.addRoutesToList(list)
        Snackbar.make(
            fragment.requireView(),
            fragment.getString(R.string.snackbar_saved_to_list),
            Snackbar.LENGTH_SHORT
        ).show()
    }
}
