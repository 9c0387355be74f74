/*
 * Reads and writes ListColor as JSON through Moshi, handing each field to a typed adapter created
 * once in the constructor. fromJson gathers values into nullable locals and records in mask0 which
 * defaulted parameters appeared. It then calls ListColor's default-argument constructor, found by
 * reflection and cached in constructorRef, so absent fields get their declared Kotlin defaults.
 * toJson writes all nine keys in parameter order. A JSON null for a non-null field throws, and an
 * absent id throws a missing-property error.
 */
package com.pelnerix.footpath.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import com.squareup.moshi.internal.Util.missingProperty
import com.squareup.moshi.internal.Util.unexpectedNull
import java.lang.reflect.Constructor
import java.util.Date

class ListColorJsonAdapter(moshi: Moshi) : JsonAdapter<ListColor>() {
    /**
     * Each key's index here equals its ListColor constructor parameter position and its bit in
     * mask0, e.g. sortIndex is index 4 and bit 4, so all three must stay aligned.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of(
            "id",
            "listId",
            "color",
            "title",
            "sortIndex",
            "createdAt",
            "updatedAt",
            "deletedAt",
            "acceptedAt",
        )

    /**
     * Serves both id and listId, since both are non-null Strings.
     */
    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter<String>(
            String::class.java,
            emptySet(),
            "id",
        )

    private val colorAdapter: JsonAdapter<RouteColor> =
        moshi.adapter<RouteColor>(
            RouteColor::class.java,
            emptySet(),
            "color",
        )

    private val titleAdapter: JsonAdapter<String?> =
        moshi.adapter<String?>(
            String::class.java,
            emptySet(),
            "title",
        )

    private val doubleAdapter: JsonAdapter<Double> =
        moshi.adapter<Double>(
            Double::class.java,
            emptySet(),
            "sortIndex",
        )

    private val dateAdapter: JsonAdapter<Date> =
        moshi.adapter<Date>(
            Date::class.java,
            emptySet(),
            "createdAt",
        )

    private val nullableDateAdapter: JsonAdapter<Date?> =
        moshi.adapter<Date?>(
            Date::class.java,
            emptySet(),
            "deletedAt",
        )

    @Volatile
    private var constructorRef: Constructor<ListColor>? = null

    override fun fromJson(reader: JsonReader): ListColor {
        // A cleared bit in mask0 marks a defaulted parameter that was read from the JSON.
        var mask0 = -1

        // id has no default, so it gets no mask bit and is instead checked for absence when the
        // constructor is called.
        var id: String? = null
        var listId: String? = null
        var color: RouteColor? = null
        var title: String? = null
        // A primitive Double can't start as null, so 0.0 fills the slot; if the key is absent, bit
        // 4 stays set and the constructor ignores this value in favour of the default.
        var sortIndex: Double = 0.0
        var createdAt: Date? = null
        var updatedAt: Date? = null
        var deletedAt: Date? = null
        var acceptedAt: Date? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 ->
                    id =
                        stringAdapter
                            .fromJson(reader) ?: throw unexpectedNull(
                            "id",
                            "id",
                            reader,
                        )
                1 -> {
                    listId =
                        stringAdapter
                            .fromJson(reader) ?: throw unexpectedNull(
                            "listId",
                            "listId",
                            reader
                        )
                    // -3 is ~(1 shl 1), which clears bit 1 (listId) so that the constructor takes
                    // the value read here instead of the default.
                    mask0 = mask0 and -3
                }
                2 -> {
                    color =
                        colorAdapter
                            .fromJson(reader) ?: throw unexpectedNull(
                            "color",
                            "color",
                            reader
                        )
                    mask0 = mask0 and -5
                }
                // title keeps whatever the adapter returns, null included, and clears no bit
                // because ListColor gives title no default; if absent it is passed as null.
                3 ->
                    title =
                        titleAdapter
                            .fromJson(reader)
                4 -> {
                    sortIndex =
                        doubleAdapter
                            .fromJson(reader) ?: throw unexpectedNull(
                            "sortIndex",
                            "sortIndex",
                            reader
                        )
                    // Same pattern throughout: -5, -17, -33, -65, -129 and -257 clear bits 2, 4,
                    // 5, 6, 7 and 8 for color, sortIndex, createdAt, updatedAt, deletedAt and
                    // acceptedAt.
                    mask0 = mask0 and -17
                }
                5 -> {
                    createdAt =
                        dateAdapter
                            .fromJson(reader) ?: throw unexpectedNull(
                            "createdAt",
                            "createdAt",
                            reader
                        )
                    mask0 = mask0 and -33
                }
                6 -> {
                    updatedAt =
                        dateAdapter
                            .fromJson(reader) ?: throw unexpectedNull(
                            "updatedAt",
                            "updatedAt",
                            reader
                        )
                    mask0 = mask0 and -65
                }
                7 -> {
                    deletedAt =
                        nullableDateAdapter
                            .fromJson(reader)
                    // Any result here, null included, is accepted and marks the field as read.
                    mask0 = mask0 and -129
                }
                8 -> {
                    acceptedAt =
                        nullableDateAdapter
                            .fromJson(reader)
                    mask0 = mask0 and -257
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Selects ListColor's default-argument constructor: the nine parameters, then the Int mask
        // and the marker type; each parameter whose mask bit is still set receives its declared
        // default.
        val localConstructor: Constructor<ListColor> =
            this.constructorRef ?:
            ListColor::class.java.getDeclaredConstructor(
                String::class.java,
                String::class.java,
                RouteColor::class.java,
                String::class.java,
                Double::class.javaPrimitiveType,
                Date::class.java,
                Date::class.java,
                Date::class.java,
                Date::class.java,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER,
            ).also { this.constructorRef = it }
        // Example: for {"id":"a","sortIndex":2.5}, mask0 ends as -17, so only sortIndex comes from
        // JSON besides id. The null listId, color and dates passed here are replaced by their
        // defaults. A missing id throws here before newInstance runs.
        return localConstructor.newInstance(
            id ?: throw missingProperty("id", "id", reader),
            listId,
            color,
            title,
            sortIndex,
            createdAt,
            updatedAt,
            deletedAt,
            acceptedAt,
            mask0,
            null,
        )
    }

    override fun toJson(writer: JsonWriter, value: ListColor?) {
        // requireNonNull throws NullPointerException with this message for a null value, so the !!
        // that follows always sees a non-null ListColor.
        val newValue =
            java.util.Objects.requireNonNull(
                value,
                "value was null! Wrap in .nullSafe() to write nullable values.",
            )
        writer.beginObject()
        writer.name("id")
        stringAdapter.toJson(writer, newValue!!.id)
        writer.name("listId")
        stringAdapter.toJson(writer, newValue.listId)
        writer.name("color")
        colorAdapter.toJson(writer, newValue.color)
        writer.name("title")
        titleAdapter.toJson(writer, newValue.title)
        writer.name("sortIndex")
        doubleAdapter.toJson(writer, newValue.sortIndex)
        writer.name("createdAt")
        dateAdapter.toJson(writer, newValue.createdAt)
        writer.name("updatedAt")
        dateAdapter.toJson(writer, newValue.updatedAt)
        writer.name("deletedAt")
        nullableDateAdapter.toJson(writer, newValue.deletedAt)
        writer.name("acceptedAt")
        nullableDateAdapter.toJson(writer, newValue.acceptedAt)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(ListColor)"
}
