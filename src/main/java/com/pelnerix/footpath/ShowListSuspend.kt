/*
 * Opens a list's detail view when the repository knows its uuid; otherwise it falls back to the
 * lists screen with that list.
 */
package com.pelnerix.footpath

import com.pelnerix.footpath.database.ListRepository
import com.pelnerix.footpath.models.List

suspend fun MainActivity.showList(list: List) {
    val listRepository = ListRepository.getInstance() ?: throw IllegalStateException(
        "ListRepository must be initialized"
    )
    if (!listRepository.hasList(list.uuid)) {
        showLists(list)
    } else {
        openListDetail(list)
    }
}
