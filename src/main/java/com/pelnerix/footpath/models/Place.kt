/*
 * Holds five optional address parts for a route and, through isEmpty, reports whether all of them
 * are null.
 */
package com.pelnerix.footpath.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Place(
    var street: String? = null,
    var sublocality: String? = null,
    var locality: String? = null,
    var admin: String? = null,
    var country: String? = null
) {
    val isEmpty: Boolean
        get() = (street == null) && (sublocality == null) &&
                (locality == null) && (admin == null) && (country == null)
}
