/*
 * On confirmation, starts the view model's list deletion on the IO dispatcher and pops the back
 * stack.
 */
package com.pelnerix.footpath.routes

import android.content.DialogInterface
import androidx.lifecycle.viewModelScope
import androidx.navigation.fragment.findNavController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class DeleteConfirmListener(
    val fragment: RouteListFragment
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        val viewModel = fragment.viewModel
        viewModel.viewModelScope.launch(Dispatchers.IO) { viewModel.deleteList() }
        // Pops immediately, without waiting for deleteList to finish.
        fragment.findNavController().popBackStack()
    }
}
