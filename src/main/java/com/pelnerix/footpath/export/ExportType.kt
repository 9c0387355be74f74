/*
 * Names the source-and-format pairs that the export dialog's action listener switches on to pick
 * an encoder.
 */
package com.pelnerix.footpath.export

enum class ExportType {
    ROUTE_TO_GPX_ROUTE,
    ROUTE_TO_GPX_TRACK,
    ROUTE_TO_FIT,
    ROUTE_TO_TCX,
    ROUTE_TO_KML,
    ROUTE_TO_CSV,
    TRACK_TO_GPX,
    TRACK_TO_FIT,
    TRACK_TO_TCX,
    TRACK_TO_KML,
    LIST_TO_GPX_ROUTES,
    LIST_TO_GPX_TRACKS,
    LIST_TO_GPX_TRACK_SEGMENTS,
}
