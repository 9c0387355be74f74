/*
 * Converts RouteWaypoint to and from a JSON object keyed title, type, notes, timestamp and
 * geometry. fromJson gathers each value into a local and clears a mask bit for every defaulted
 * parameter whose key it reads. It then picks a constructor: the plain one when all four defaulted
 * keys were present, otherwise Kotlin's defaults constructor, found by reflection and cached in
 * constructorRef. geometry has no default, so it must be present and non-null on both paths.
 * toJson writes all five keys in a fixed order.
 */
package com.pelnerix.footpath.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import java.util.Date

/**
 * ```
 * data class RouteWaypoint(
 *   var title: String? = null,
 *   var type: String? = null,
 *   var notes: String? = null,
 *   var timestamp: Date? = null,
 *   var geometry: WaypointGeometry
 * )
 * ```
 */
@Suppress("DeprecatedCallableAddReplaceWith")
@OptIn(ExperimentalStdlibApi::class)
class RouteWaypointJsonAdapter(
    moshi: Moshi
) : JsonAdapter<RouteWaypoint>() {
    private val options: JsonReader.Options = JsonReader.Options.of("title", "type", "notes", "timestamp", "geometry")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter<String?>(String::class.java, emptySet(),
            "title")

    private val nullableDateAdapter: JsonAdapter<Date?> = moshi.adapter<Date?>(Date::class.java, emptySet(),
            "timestamp")

    private val waypointGeometryAdapter: JsonAdapter<WaypointGeometry> =
            moshi.adapter<WaypointGeometry>(WaypointGeometry::class.java, emptySet(), "geometry")

    @Volatile
    private var constructorRef: Constructor<RouteWaypoint>? = null

    override fun toString(): String = "GeneratedJsonAdapter(${"RouteWaypoint"})"

    override fun fromJson(reader: JsonReader): RouteWaypoint {
        // Starts as all ones. Bits 0 to 3 stand for title, type, notes and timestamp, and a bit
        // left set tells the defaults constructor to use that parameter's default.
        var localDefaultConstructorMask = -1

        var title: String? = null
        var type: String? = null
        var notes: String? = null
        var timestamp: Date? = null
        var geometry: WaypointGeometry? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    title = nullableStringAdapter.fromJson(reader)
                    localDefaultConstructorMask = localDefaultConstructorMask and 1.inv()
                }
                1 -> {
                    type = nullableStringAdapter.fromJson(reader)
                    localDefaultConstructorMask = localDefaultConstructorMask and 2.inv()
                }
                2 -> {
                    notes = nullableStringAdapter.fromJson(reader)
                    localDefaultConstructorMask = localDefaultConstructorMask and 4.inv()
                }
                3 -> {
                    timestamp = nullableDateAdapter.fromJson(reader)
                    localDefaultConstructorMask = localDefaultConstructorMask and 8.inv()
                }
                // geometry clears no bit because it has no default; an explicit JSON null fails at
                // once.
                4 -> {
                    geometry = waypointGeometryAdapter.fromJson(reader)
                    if (geometry == null) {
                        throw Util.unexpectedNull("geometry", "geometry", reader)
                    }
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Example: reading all four optional keys clears bits 0 to 3 of -1, giving 0xfffffff0, so
        // the ordinary constructor runs. If only notes is missing, bit 2 stays set, the mask is
        // 0xfffffff4, and the else branch runs.
        return if (localDefaultConstructorMask == 0xfffffff0.toInt()) {
            RouteWaypoint(
                title = title,
                type = type,
                notes = notes,
                timestamp = timestamp,
                geometry = geometry ?: throw Util.missingProperty("geometry", "geometry", reader)
            )
        } else {
            // The reflected constructor takes the five fields, then the mask, then a marker
            // argument. It is looked up once and reused for later calls.
            val localConstructor: Constructor<RouteWaypoint> = this.constructorRef ?:
                RouteWaypoint::class.java.getDeclaredConstructor(String::class.java, String::class.java,
                        String::class.java, Date::class.java, WaypointGeometry::class.java, Int::class.javaPrimitiveType,
                        Util.DEFAULT_CONSTRUCTOR_MARKER).apply {
                    this@RouteWaypointJsonAdapter.constructorRef = this
            }
            // A missing geometry still throws here, before newInstance, so the mask path never
            // builds a waypoint without one.
            localConstructor.newInstance(title, type, notes, timestamp, if (geometry != null) geometry else
                throw Util.missingProperty("geometry", "geometry", reader), localDefaultConstructorMask, null)
        }
    }

    override fun toJson(writer: JsonWriter, value: RouteWaypoint?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("title")
        // Nullable fields are handed to the writer even when null, leaving their presence in the
        // output to the writer's serializeNulls setting.
        nullableStringAdapter.toJson(writer, value.title)
        writer.name("type")
        nullableStringAdapter.toJson(writer, value.type)
        writer.name("notes")
        nullableStringAdapter.toJson(writer, value.notes)
        writer.name("timestamp")
        nullableDateAdapter.toJson(writer, value.timestamp)
        writer.name("geometry")
        waypointGeometryAdapter.toJson(writer, value.geometry)
        writer.endObject()
    }
}
