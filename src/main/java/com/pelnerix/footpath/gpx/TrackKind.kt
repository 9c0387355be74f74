/*
 * Declares three track kinds as plain constants, with no data or behaviour.
 */
package com.pelnerix.footpath.gpx

enum class TrackKind {
    ROUTE,
    TRACK,
    SINGLE_TRACK,
}
