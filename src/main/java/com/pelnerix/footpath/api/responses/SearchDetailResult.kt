/*
 * Mutable search-detail model that is filled in field by field after construction, with nested
 * component, region and geometry types.
 */
package com.pelnerix.footpath.api.responses

import com.mapbox.geojson.BoundingBox
import com.mapbox.geojson.Point
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class SearchDetailResult {
    lateinit var id: String
    lateinit var name: String
    lateinit var address: String

    lateinit var geometry: Geometry
    lateinit var categories: List<String>
    lateinit var components: List<Component>

    /**
     * Equality and hashCode use only name and address, so two results that differ in id, geometry
     * or components compare equal. Both read lateinit fields and throw if name or address was
     * never set.
     */
    override fun equals(other: Any?): Boolean {
        if (other is SearchDetailResult &&
            other.name == name &&
            other.address == address) {
            return true
        }

        return false
    }

    override fun hashCode(): Int {
        return 31 * name.hashCode() + address.hashCode()
    }

    @JsonClass(generateAdapter = true)
    class Component {
        lateinit var text: String
        lateinit var type: String
    }

    @JsonClass(generateAdapter = true)
    class Region {
        lateinit var ne: List<Double>
        lateinit var sw: List<Double>
    }

    @JsonClass(generateAdapter = true)
    class Geometry {
        lateinit var coordinates: List<Double>
        var region: Region? = null

        val bounds: BoundingBox?
            get() = region?.let { b ->
                BoundingBox.fromPoints(
                    Point.fromLngLat(b.sw[0], b.sw[1]),
                    Point.fromLngLat(b.ne[0], b.ne[1]),
                )
            }
    }

    companion object
}
