package com.pelnerix.footpath.utils

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * ISO 8601 timestamps in UTC for the exported files. SimpleDateFormat is not thread-safe, so each
 * export makes its own TimeHelper.
 */
class TimeHelper {
    val dateFormat: DateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    fun isoTimestampNow(): String = dateFormat.format(Date())
}
