/*
 * Empties the fragment's filtered adapter by suspending to submit empty paging data.
 */
package com.pelnerix.footpath.routes

import androidx.paging.PagingData

internal class SubmitPagingDataCoroutine(val receiver: AllRoutesFragment) {
    suspend fun run() {
        return receiver.filteredAdapter.submitData(PagingData.empty())
    }
}
