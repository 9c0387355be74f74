/*
 * Plain date value whose text form reads day/month/year, not constructor order.
 */
package com.pelnerix.footpath.utils

/**
 * Month, Year, Day
 */
data class CalendarDate(val month: Int, val year: Int, val day: Int) {
    override fun toString(): String {
        return "$day/$month/$year"
    }
}
