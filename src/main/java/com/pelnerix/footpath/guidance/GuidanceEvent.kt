/*
 * Kinds of guidance event, from maneuver warnings through arrival and off-route.
 */
package com.pelnerix.footpath.guidance

enum class GuidanceEvent { ManeuverWarning, ManeuverAlert, ManeuverCompletion, Arrival, OffRoute, Other }
