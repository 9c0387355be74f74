/*
 * Converts WaypointGeometry to and from a JSON object with coordinate and elevation keys. The
 * coordinate goes through whichever Point adapter the Moshi instance supplies. fromJson records in
 * a mask bit whether elevation appeared. It then calls the plain constructor if it did, or the
 * reflected defaults constructor, cached in constructorRef, if it did not. coordinate is required
 * on both paths.
 */
package com.pelnerix.footpath.models

import com.mapbox.geojson.Point
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * ```
 * data class WaypointGeometry(
 *   var coordinate: Point,
 *   var elevation: Double? = null
 * )
 * ```
 */
@Suppress("DeprecatedCallableAddReplaceWith")
@OptIn(ExperimentalStdlibApi::class)
class WaypointGeometryJsonAdapter(
    moshi: Moshi
) : JsonAdapter<WaypointGeometry>() {
    private val options: JsonReader.Options = JsonReader.Options.of("coordinate", "elevation")

    private val pointAdapter: JsonAdapter<Point> = moshi.adapter<Point>(Point::class.java, emptySet(), "coordinate")

    private val nullableDoubleAdapter: JsonAdapter<Double?> = moshi.adapter<Double?>(Double::class.javaObjectType,
            emptySet(), "elevation")

    @Volatile
    private var constructorRef: Constructor<WaypointGeometry>? = null

    override fun toString(): String = "GeneratedJsonAdapter(${"WaypointGeometry"})"

    override fun fromJson(reader: JsonReader): WaypointGeometry {
        // Bit 1 stands for elevation, the second constructor parameter. coordinate has no default,
        // so bit 0 is never cleared.
        var localDefaultConstructorMask = -1

        var coordinate: Point? = null
        var elevation: Double? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    coordinate = pointAdapter.fromJson(reader)
                    if (coordinate == null) {
                        throw Util.unexpectedNull("coordinate", "coordinate", reader)
                    }
                }
                1 -> {
                    elevation = nullableDoubleAdapter.fromJson(reader)
                    localDefaultConstructorMask = localDefaultConstructorMask and 2.inv()
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Example: with elevation present, bit 1 of -1 is cleared, giving 0xfffffffd, so the
        // direct constructor runs. Without it the mask stays -1, and elevation takes its default
        // through reflection.
        return if (localDefaultConstructorMask == 0xfffffffd.toInt()) {
            WaypointGeometry(
                coordinate = coordinate ?: throw Util.missingProperty("coordinate", "coordinate", reader),
                elevation = elevation
            )
        } else {
            // Cached after the first lookup; Volatile on the field makes the cached constructor
            // visible to other threads.
            val localConstructor: Constructor<WaypointGeometry> = this.constructorRef ?:
                WaypointGeometry::class.java.getDeclaredConstructor(Point::class.java, Double::class.javaObjectType,
                        Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).apply {
                    this@WaypointGeometryJsonAdapter.constructorRef = this
            }
            // Null is passed for the marker parameter, which only gives the defaults constructor a
            // distinct signature.
            localConstructor.newInstance(if (coordinate != null) coordinate else throw
                    Util.missingProperty("coordinate", "coordinate", reader), elevation, localDefaultConstructorMask,
                    null)
        }
    }

    override fun toJson(writer: JsonWriter, value: WaypointGeometry?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("coordinate")
        pointAdapter.toJson(writer, value.coordinate)
        writer.name("elevation")
        // elevation is passed to the writer even when null, so the output keeps the same key order
        // whether or not elevation is set.
        nullableDoubleAdapter.toJson(writer, value.elevation)
        writer.endObject()
    }
}
