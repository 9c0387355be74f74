/*
 * Soft-deletes every list currently selected in the view model inside one Room transaction, then
 * clears the selection.
 */
package com.pelnerix.footpath.lists

import androidx.room.withTransaction
import com.pelnerix.footpath.database.AppDatabaseHolder
import com.pelnerix.footpath.database.ListRepository

internal suspend fun deleteSelectedLists(vm: ListsViewModel) {
    val db = AppDatabaseHolder.instance?.database

            ?: throw IllegalStateException("DatabaseManager must be initialized")
    db.withTransaction {
        vm.selectedLists.value!!.forEach { list ->
            (ListRepository.getInstance()
                    ?: throw IllegalStateException("ListRepository must be initialized")).softDeleteList(list)
        }
    }
    // Reached only if the transaction completes; if it throws, the selection is left as it was.
    vm.clearSelection()
}
