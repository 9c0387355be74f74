/*
 * Pairs a stored list with a count returned alongside it.
 */
package com.pelnerix.footpath.database

data class DatabaseListWithCount(
        val list: DatabaseList,
        val count: Int
)
