/*
 * Declares suspending delete and insert operations for stored list color rows.
 */
package com.pelnerix.footpath.database

interface ListColorDao {

    suspend fun delete(color: DatabaseListColor)

    suspend fun insertAll(colors: Array<DatabaseListColor>)

    suspend fun deleteAll()

}
