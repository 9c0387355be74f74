/*
 * Parses UTC timestamps in GPX. It tries a pattern with milliseconds before one without, and
 * returns null when neither matches.
 */
package com.pelnerix.footpath.gpx

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class GpxDateParser {
    /**
     * Both patterns expect a literal trailing Z and parse in GMT. For example,
     * 2020-01-01T10:00:00Z is read as 10:00 UTC.
     */
    private val dateFormatMillis = SimpleDateFormat(
        "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
        Locale.US
    ).apply {
        timeZone = TimeZone.getTimeZone("GMT")
    }
    private val dateFormat = SimpleDateFormat(
        "yyyy-MM-dd'T'HH:mm:ss'Z'",
        Locale.US
    ).apply {
        timeZone = TimeZone.getTimeZone("GMT")
    }

    fun parse(text: String): Date? {
        var date: Date? = null
        // Text without a fraction fails here, the exception is swallowed, and the second pattern
        // gets its turn.
        try {
            date = dateFormatMillis.parse(text)
        } catch (e: ParseException) {
        }
        if (date == null) {
            try {
                date = dateFormat.parse(text)
            } catch (e: ParseException) {
            }
        }
        return date
    }
}
