/*
 * Converts SearchResult to and from JSON through five keys, passing the two strings, the Place,
 * the Point and the BoundingBox each to its own Moshi adapter. fromJson gathers values in locals
 * and calls the constructor only after the object ends, so required fields are checked once the
 * whole object has been read. title, subtitle and boundingBox may be null or missing; place and
 * coordinate must be present and non-null.
 */
package com.pelnerix.footpath.models

import com.mapbox.geojson.BoundingBox
import com.mapbox.geojson.Point
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class SearchResultJsonAdapter(moshi: Moshi) : JsonAdapter<SearchResult>() {
    /**
     * The index order must match the 0 to 4 branches in fromJson.
     */
    private val options =
        JsonReader.Options.of("title", "subtitle", "place", "coordinate", "boundingBox")

    /**
     * Shared by title and subtitle.
     */
    private val stringAdapter =
        moshi.adapter<String>(String::class.java, emptySet(), "title")

    private val placeAdapter =
        moshi.adapter<Place>(Place::class.java, emptySet(), "place")

    private val pointAdapter =
        moshi.adapter<Point>(
            Point::class.java,
            emptySet(),
            "coordinate"
        )

    private val boundingBoxAdapter =
        moshi.adapter<BoundingBox>(
            BoundingBox::class.java,
            emptySet(),
            "boundingBox"
        )

    override fun fromJson(reader: JsonReader): SearchResult {
        var title: String? = null
        var subtitle: String? = null
        var place: Place? = null
        var coordinate: Point? = null
        var boundingBox: BoundingBox? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }

                // A null is accepted for title, subtitle and boundingBox, which matches their
                // nullable constructor parameters.
                0 -> title = stringAdapter.fromJson(reader)
                1 -> subtitle = stringAdapter.fromJson(reader)
                // A place that is present but null fails here with unexpectedNull; a place key
                // that never appears fails later with missingProperty.
                2 -> place = placeAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("place", "place", reader)

                3 -> coordinate = pointAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("coordinate", "coordinate", reader)

                4 -> boundingBox = boundingBoxAdapter.fromJson(reader)
            }
        }
        reader.endObject()
        // For example, an object with title and coordinate but no place key reaches this point
        // with place null and throws a JsonDataException for the missing property.
        return SearchResult(
            title = title,
            subtitle = subtitle,
            place = place
                ?: throw Util.missingProperty("place", "place", reader),
            coordinate = coordinate
                ?: throw Util.missingProperty("coordinate", "coordinate", reader),
            boundingBox = boundingBox
        )
    }

    /**
     * A null SearchResult is rejected; writing a nullable value needs this adapter wrapped with
     * nullSafe().
     */
    override fun toJson(writer: JsonWriter, value: SearchResult?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("title")
        stringAdapter.toJson(writer, value.title)
        writer.name("subtitle")
        stringAdapter.toJson(writer, value.subtitle)
        writer.name("place")
        placeAdapter.toJson(writer, value.place)
        writer.name("coordinate")
        pointAdapter.toJson(writer, value.coordinate)
        writer.name("boundingBox")
        boundingBoxAdapter.toJson(writer, value.boundingBox)
        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(SearchResult)"
    }
}
