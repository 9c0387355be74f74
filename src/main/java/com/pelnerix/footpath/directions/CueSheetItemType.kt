/*
 * Lists the kinds of entry a CueSheetItem can represent.
 */
package com.pelnerix.footpath.directions

enum class CueSheetItemType {
  Warning,
  Maneuver,
  Split,
  Poi,
  ElevationMarker,
  Gap,
  Waypoint,
}
