package com.pelnerix.footpath.lists

import androidx.room.withTransaction
import com.pelnerix.footpath.DatabaseManager
import com.pelnerix.footpath.database.ListRepository

internal suspend fun deleteSelectedLists(vm: ListsViewModel) {
    val db = DatabaseManager.getInstance()?.database
            ?: throw IllegalStateException("DatabaseManager must be initialized")
    // All soft deletes share one transaction, so one failure rolls back every deletion.
    db.withTransaction {
        // Throws if the selection value is null.
        vm.selectedLists.value!!.forEach { list ->
            (ListRepository.getInstance()
                    ?: throw IllegalStateException("ListRepository must be initialized")).softDeleteList(list)
        }
    }
    // Reached only after the transaction commits, so a failed delete keeps the selection.
    vm.clearSelection()
}
