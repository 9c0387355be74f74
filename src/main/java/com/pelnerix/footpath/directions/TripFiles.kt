/*
 * Stores one trip per route as a JSON file named after the route ID, inside a trips folder in the
 * app's private files directory. Saving overwrites any earlier file. Loading gives null when no
 * file exists, and removing does nothing in that case.
 */
package com.pelnerix.footpath.directions

import android.content.Context
import com.pelnerix.footpath.api.jsonAdapter
import com.pelnerix.footpath.models.Route
import com.pelnerix.footpath.models.Trip
import java.io.File

private fun tripFile(route: Route, context: Context): File {
  val dir = File(context.filesDir, "trips")
  return File(dir, route.routeId + ".json")
}

/**
 * Remove a persisted trip.
 */
fun Route.removeTrip(context: Context) {
  if (!tripFile(this, context).exists()) return
  tripFile(this, context).delete()
}

/**
 * Persist a trip.
 */
fun Route.saveTrip(trip: Trip, context: Context) {
  val json = Trip.jsonAdapter.toJson(trip)
  val file = tripFile(this, context)
  // The trips folder is missing before the first save, and the file cannot be created without it.
  file.parentFile?.mkdirs()
  file.createNewFile()
  file.writeText(json)
}

/**
 * Load a trip if it was persisted previously.
 */
fun Route.trip(context: Context): Trip? {
  if (!tripFile(this, context).exists()) return null
  return Trip.jsonAdapter.fromJson(tripFile(this, context).readText())
}
