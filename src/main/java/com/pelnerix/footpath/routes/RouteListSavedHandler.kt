/*
 * Called with the chosen list: adds to it through the details view model, then shows a short
 * saved-to-list snackbar on the fragment's view.
 */
package com.pelnerix.footpath.routes

import com.google.android.material.snackbar.Snackbar
import com.pelnerix.footpath.R
import com.pelnerix.footpath.models.List

internal class RouteListSavedHandler(private val fragment: RouteDetailsFragment) : (List) -> Unit {
    override fun invoke(it: List) {
        fragment.viewModel.addToList(it)
        Snackbar.make(
            fragment.requireView(),
            fragment.getString(R.string.snackbar_saved_to_list),
            Snackbar.LENGTH_SHORT
        ).show()
    }
}
