/*
 * Deletes the selected lists in the background through the view model's coroutine scope, then logs
 * a ListDelete analytics event.
 */
package com.pelnerix.footpath.lists

import android.content.DialogInterface
import androidx.lifecycle.viewModelScope
import com.pelnerix.footpath.analytics.Analytics
import com.pelnerix.footpath.analytics.Analytics.AnalyticsEvent
import kotlinx.coroutines.launch

internal class ConfirmDeleteListener(
        private val fragment: ListsFragment
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        val vm = fragment.viewModel

        vm.viewModelScope.launch {
            deleteSelectedLists(vm)
        }
        // Logged as soon as the coroutine is launched, before the deletion has finished and
        // regardless of whether it succeeds.
        Analytics.logEvent(AnalyticsEvent.ListDelete, null)
    }
}
