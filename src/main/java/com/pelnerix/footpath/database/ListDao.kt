/*
 * Declares list storage operations: suspending reads and writes for list rows and their joined
 * forms, plus two counts returned as LiveData.
 */
package com.pelnerix.footpath.database

import androidx.lifecycle.LiveData

interface ListDao {

    suspend fun getUnsyncedWithListRoutesAndColors(): kotlin.collections.List<DatabaseListWithListRoutesAndColors>

    /**
     * Null when no list has the id.
     */
    suspend fun getById(id: String): DatabaseList?

    suspend fun getAllWithCount(): kotlin.collections.List<DatabaseListWithCount>

    suspend fun getAllWithCountSorted(): kotlin.collections.List<DatabaseListWithCount>

    /**
     * Not suspending; callers observe the returned LiveData rather than awaiting a value.
     */
    fun getCount(): LiveData<Int>

    fun getUnsyncedCount(): LiveData<Int>

    suspend fun delete(list: DatabaseList)

    suspend fun insertAll(lists: Array<DatabaseList>)

    suspend fun deleteAllLists()

    suspend fun deleteAll()
}
