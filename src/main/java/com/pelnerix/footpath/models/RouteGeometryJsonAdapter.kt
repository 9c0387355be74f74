/*
 * Converts RouteGeometry to and from a JSON object with the keys "elevations" and "polyline",
 * reading and writing both through one shared String adapter. Reading collects the values in
 * locals first and copies them onto a fresh default RouteGeometry after the object ends, so keys
 * that are absent leave its defaults in place.
 */
package com.pelnerix.footpath.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class RouteGeometryJsonAdapter(moshi: Moshi) : JsonAdapter<RouteGeometry>() {
    /**
     * selectName returns the index of a key in this list, so the order here must match the 0 and 1
     * branches in fromJson.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("elevations", "polyline")

    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "elevations")

    override fun fromJson(reader: JsonReader): RouteGeometry {
        var elevations: String? = null
        // Each flag records that its key appeared, so an explicit JSON null can overwrite a
        // default while a missing key cannot.
        var elevationsSet = false
        var polyline: String? = null
        var polylineSet = false
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // An index of -1 marks a key outside options; its name and value are both
                    // consumed, so unknown keys are ignored.
                    reader.skipName()
                    reader.skipValue()
                }

                0 -> {
                    elevations = stringAdapter.fromJson(reader)
                    elevationsSet = true
                }

                1 -> {
                    polyline = stringAdapter.fromJson(reader)
                    polylineSet = true
                }
            }
        }
        reader.endObject()
        val instance = RouteGeometry()
        // Fields absent from the JSON keep the instance's defaults
        instance.elevationPolyline = if (elevationsSet) elevations else instance.elevationPolyline
        instance.polyline = if (polylineSet) polyline else instance.polyline
        return instance
    }

    override fun toJson(writer: JsonWriter, value: RouteGeometry?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("elevations")
        stringAdapter.toJson(writer, value.elevationPolyline)
        writer.name("polyline")
        stringAdapter.toJson(writer, value.polyline)
        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(RouteGeometry)"
    }
}
