/*
 * Soft-deletes the view model's list through the shared ListRepository, throwing if the repository
 * is not initialized.
 */
package com.pelnerix.footpath.routes

import com.pelnerix.footpath.database.ListRepository

internal suspend fun RouteListViewModel.deleteList() {
    val repository = ListRepository.getInstance()
        ?: throw IllegalStateException("ListRepository must be initialized")
    repository.softDeleteList(list)
}
