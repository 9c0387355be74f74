/*
 * Holds one place-search hit and can build it from an Android Address. The address parts are
 * copied into a new Place and the coordinates into a Point, and the bounding box is left null.
 */
package com.pelnerix.footpath.models

import android.location.Address
import com.mapbox.geojson.BoundingBox
import com.mapbox.geojson.Point
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SearchResult(
    val title: String?,
    val subtitle: String?,
    val place: Place,
    val coordinate: Point,
    val boundingBox: BoundingBox?
) {
    companion object {
        @JvmStatic
        fun fromAddress(address: Address): SearchResult {
            val place = Place()
            place.street = address.thoroughfare
            place.sublocality = address.subLocality
            place.locality = address.locality
            place.admin = address.adminArea
            place.country = address.countryCode

            // featureName is preferred; when it is null, the first address line becomes the title.
            val title =
                if (address.featureName != null) address.featureName else address.getAddressLine(0)
            // getAddressLine returns null when the Address has fewer than two lines, leaving the
            // subtitle null.
            val subtitle = address.getAddressLine(1)
            // fromLngLat takes longitude first, the reverse of the usual latitude, longitude
            // order.
            val coordinate = Point.fromLngLat(address.longitude, address.latitude)

            return SearchResult(
                title = title,
                subtitle = subtitle,
                place = place,
                coordinate = coordinate,
                boundingBox = null
            )
        }
    }
}
