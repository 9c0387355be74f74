/*
 * Groups a stored list with collections of route rows and color rows.
 */
package com.pelnerix.footpath.database

data class DatabaseListWithListRoutesAndColors(
        val list: DatabaseList,

        val routes: kotlin.collections.List<DatabaseListRoute>,

        val colors: kotlin.collections.List<DatabaseListColor>
)
