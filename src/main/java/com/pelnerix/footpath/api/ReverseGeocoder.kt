/*
 * Turns a map point into at most 20 nearby address search results with the platform Geocoder on
 * the IO dispatcher, returning an empty list on null or failure.
 */
package com.pelnerix.footpath.api

import android.content.Context
import android.location.Geocoder
import com.pelnerix.footpath.models.SearchResult
import com.mapbox.geojson.Point
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Locale

class ReverseGeocoder {
    suspend fun reverseGeocode(
        point: Point,
        context: Context,
    ): List<SearchResult> {
        return withContext(Dispatchers.IO) {
            try {
                val locale = Locale.getDefault()
                val geocoder = Geocoder(context, locale)

                // getFromLocation blocks and takes latitude before longitude, while Point stores
                // longitude first.
                geocoder.getFromLocation(point.latitude(), point.longitude(), 20)?.map {
                    SearchResult.fromAddress(it)
                } ?: emptyList()
            } catch (exception: Exception) {
                // Any geocoder failure yields no results
                emptyList()
            }
        }
    }
}
