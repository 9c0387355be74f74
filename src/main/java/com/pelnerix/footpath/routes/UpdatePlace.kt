/*
 * Reverse-geocodes the point and, if the first result has a place, stores it on the route and in
 * place, then saves without forcing.
 */
package com.pelnerix.footpath.routes

import com.pelnerix.footpath.api.ReverseGeocoder
import com.mapbox.geojson.Point

suspend fun RouteDetailsViewModel.updatePlace(point: Point) {
    val addrQueryResponse = ReverseGeocoder().reverseGeocode(point, context)
    val place = addrQueryResponse.firstOrNull()?.place
    if (place != null) {
        route.place = place
        this.place.value = place
        saveRoute(forceSave = false)
    }
}
