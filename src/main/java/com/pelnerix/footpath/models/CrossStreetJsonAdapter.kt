/*
 * Converts CrossStreet to and from a JSON object with the keys allowed, crossStreet, modifier,
 * name, shape and sideOfStreet. fromJson gathers each recognised value into a local variable, then
 * builds a fresh CrossStreet and copies across only what was present, keeping the class's own
 * initial values otherwise. Nested shape objects go through the adapter Moshi supplies for
 * CrossStreet.Shape. toJson always writes all six keys in the same fixed order, including name
 * when it is null.
 */
package com.pelnerix.footpath.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonReader.Options
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/**
 * [JsonAdapter] for [CrossStreet].
 */
class CrossStreetJsonAdapter(moshi: Moshi) : JsonAdapter<CrossStreet>() {
    /**
     * selectName returns an index into this list, so the order here must match the when branches
     * in fromJson (0 is allowed, 5 is sideOfStreet).
     */
    private val options: Options =
        Options.of("allowed", "crossStreet", "modifier", "name", "shape", "sideOfStreet")
    /**
     * One Boolean adapter serves both allowed and crossStreet, since both have the same type.
     */
    private val allowedAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java,
        emptySet(), "allowed")
    /**
     * Shared by modifier and sideOfStreet, both non-null strings; a JSON null for either is
     * rejected in fromJson.
     */
    private val modifierAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
        emptySet(), "modifier")
    /**
     * Separate from modifierAdapter because name may legitimately be null in both directions.
     */
    private val nameAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        emptySet(), "name")
    private val shapeAdapter: JsonAdapter<CrossStreet.Shape> =
        moshi.adapter(CrossStreet.Shape::class.java,
            emptySet(), "shape")

    /**
     * Keys may arrive in any order and unknown keys are ignored; a JSON null for any field except
     * name throws unexpectedNull.
     */
    override fun fromJson(reader: JsonReader): CrossStreet {
        var allowed: Boolean? = null
        var crossStreet: Boolean? = null
        var modifier: String? = null
        var name: String? = null
        // Needed because null is a valid name value, so null alone cannot tell "absent" from
        // "explicitly null".
        var nameSet = false
        var shape: CrossStreet.Shape? = null
        var sideOfStreet: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // Example: the key "shape" selects index 4, so its value is read by shapeAdapter.
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> allowed =
                    allowedAdapter.fromJson(reader) ?: throw Util.unexpectedNull("allowed",
                        "allowed",
                        reader)
                1 -> crossStreet =
                    allowedAdapter.fromJson(reader) ?: throw Util.unexpectedNull("crossStreet",
                        "crossStreet",
                        reader)
                2 -> modifier =
                    modifierAdapter.fromJson(reader) ?: throw Util.unexpectedNull("modifier",
                        "modifier",
                        reader)
                3 -> {
                    name = nameAdapter.fromJson(reader)
                    nameSet = true
                }
                4 -> shape =
                    shapeAdapter.fromJson(reader) ?: throw Util.unexpectedNull("shape",
                        "shape",
                        reader)
                5 -> sideOfStreet =
                    modifierAdapter.fromJson(reader) ?: throw Util.unexpectedNull("sideOfStreet",
                        "sideOfStreet",
                        reader)
            }
        }
        reader.endObject()
        // For a missing key the fallback reads the property from the new instance: allowed and
        // crossStreet become false and name stays null. For missing modifier, shape or
        // sideOfStreet, reading the unassigned lateinit property throws, so those keys must be
        // present.
        return CrossStreet().apply {
            this.allowed = allowed ?: this.allowed
            this.crossStreet = crossStreet ?: this.crossStreet
            this.modifier = modifier ?: this.modifier
            // An explicit "name": null sets null, while an absent key leaves the initial null, so
            // both paths end in null today but stay distinct if the initial value changes.
            this.name = if (nameSet) {
                name
            } else {
                this.name
            }
            this.shape = shape ?: this.shape
            this.sideOfStreet = sideOfStreet ?: this.sideOfStreet
        }
    }

    /**
     * Reading value.modifier, shape or sideOfStreet throws if that property was never assigned.
     */
    override fun toJson(writer: JsonWriter, value: CrossStreet?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("allowed")
        allowedAdapter.toJson(writer, value.allowed)
        writer.name("crossStreet")
        allowedAdapter.toJson(writer, value.crossStreet)
        writer.name("modifier")
        modifierAdapter.toJson(writer, value.modifier)
        writer.name("name")
        nameAdapter.toJson(writer, value.name)
        writer.name("shape")
        shapeAdapter.toJson(writer, value.shape)
        writer.name("sideOfStreet")
        modifierAdapter.toJson(writer, value.sideOfStreet)
        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(CrossStreet)"
    }
}
