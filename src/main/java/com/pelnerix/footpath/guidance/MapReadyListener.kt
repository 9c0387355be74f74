/*
 * Implements the map-ready callback for TrackerMapFragment with the basemap config given at
 * construction. Because setStyle loads asynchronously, the fragment's onMapReady runs later from
 * the style callback, not inside this method.
 */
package com.pelnerix.footpath.guidance

import com.pelnerix.footpath.map.MapBasemap
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback
import com.mapbox.mapboxsdk.maps.Style

internal class MapReadyListener (
    private val guidance: TrackerMapFragment,
    private val config: MapBasemap,
) : OnMapReadyCallback {

    override fun onMapReady(map: MapboxMap) {
        // The fragment only gets the map once the basemap style has loaded.
        map.setStyle(config.url, object : Style.OnStyleLoaded {
            override fun onStyleLoaded(style: Style) {
                guidance.onMapReady(map)
            }
        })
    }

}
