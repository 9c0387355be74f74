/*
 * Turns the TrackManager singleton's guidance trip and recorded track into map geometry: a point
 * list around guidance's tertiary maneuver, plus GeoJSON LineString collections for the first trip
 * leg and the recorded paths. Each method reads TrackManager afresh and throws
 * IllegalStateException without an instance, while missing guidance or tracker data gives empty
 * results.
 */
package com.pelnerix.footpath.guidance

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.google.gson.JsonObject
import com.pelnerix.footpath.utils.GeoLines
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.LineString
import com.mapbox.geojson.Point
import kotlin.math.max
import kotlin.math.min

class TrackViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Empty without guidance or a maneuver shape; legs must be non-empty and both shape indexes
     * within the leg's points, or first and slice throw.
     */
    fun getManeuverPoints(): List<Point> {
        val s = TrackManager.getInstance() ?: throw IllegalStateException("TrackManager must be initialized")
        val guidance = s.guidance ?: return emptyList()
        val turnVertexes = guidance.tertiaryManeuver?.shape ?: return emptyList()
        // The route line is the points of the first leg.
        val line = guidance.trip.legs.first().points
        // Route section from 50 before the maneuver's start to 50 after its end
        val (before, after) = Pair(line.slice(0..turnVertexes.beginShapeIndex), line.slice(0..turnVertexes.endShapeIndex))
        val (lineLength, beforeLength, afterLength) = Triple(GeoLines.lineLength(line), GeoLines.lineLength(before), GeoLines.lineLength(after))
        // Clamped to the line: a start at 30 and an end at 120 on a line of 140 give 0 to 140.
        val (beforeLengthShort, afterLengthLong) = Pair(max(0.0, beforeLength - 50), min(afterLength + 50, lineLength))
        return GeoLines.sliceLine(line, beforeLengthShort, afterLengthLong)
    }

    fun getTrackLines(): List<List<Point>> {
        val s = TrackManager.getInstance() ?: throw IllegalStateException("TrackManager must be initialized")
        return s.tracker?.track?.paths ?: emptyList()
    }

    fun getTripFeatures(): FeatureCollection {
        val s = TrackManager.getInstance() ?: throw IllegalStateException("TrackManager must be initialized")
        // Only the first leg becomes a feature, with index 0; a leg of fewer than two points, or
        // missing guidance or trip, gives an empty collection.
        return FeatureCollection.fromFeatures(s.guidance?.trip?.let { listOf(it.legs.first().points) }?.withIndex()?.filter { l -> l.value.size >= 2 }?.map { l ->
            Feature.fromGeometry(LineString.fromLngLats(l.value), JsonObject().apply {
                addProperty("index", l.index)
            })
        } ?: return FeatureCollection.fromFeatures(emptyList<Feature>()))
    }

    fun getTrackFeatures(): FeatureCollection {
        // withIndex runs before the filter, so index is the path's position in the track's paths
        // even when shorter paths are dropped.
        return FeatureCollection.fromFeatures(getTrackLines().withIndex().filter { l -> l.value.size >= 2 }.map { l ->
            Feature.fromGeometry(LineString.fromLngLats(l.value), JsonObject().apply {
                addProperty("index", l.index)
            })
        })
    }

}
