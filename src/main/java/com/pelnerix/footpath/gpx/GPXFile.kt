/*
 * Gathers one GPX file's contents in mutable fields; the lists default to empty and the name to
 * null.
 */
package com.pelnerix.footpath.gpx

import com.pelnerix.footpath.models.Route
import com.pelnerix.footpath.models.Track

data class GPXFile(
    var name: String? = null,
    var tracks: List<Track> = listOf(),
    var routes: List<Route> = listOf(),
    var waypoints: List<GPXWaypoint> = listOf(),
)
