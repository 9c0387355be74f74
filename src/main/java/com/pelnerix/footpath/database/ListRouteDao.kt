/*
 * Declares list route storage operations: suspending joined reads and writes, plus LiveData counts
 * overall and for one list id.
 */
package com.pelnerix.footpath.database

import androidx.lifecycle.LiveData

interface ListRouteDao {

    suspend fun getRoutesWithColor(listId: String): kotlin.collections.List<DatabaseListRouteWithRouteAndColor>

    fun getCountForList(listId: String): LiveData<Int>

    fun getCount(): LiveData<Int>

    suspend fun delete(listRoute: DatabaseListRoute)

    suspend fun insertAll(listRoutes: Array<DatabaseListRoute>)

    suspend fun deleteAll()
}
