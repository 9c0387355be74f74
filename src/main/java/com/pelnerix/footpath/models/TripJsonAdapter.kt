/*
 * Converts `Trip` to and from JSON, using Moshi adapters for `ActivityType`, `String` and a list
 * of `Leg`. `fromJson` reads the keys activity, language and legs into locals, skips anything
 * else, and then copies into a fresh `Trip()` only what was present. activity and language accept
 * explicit null, but legs must not be null. `toJson` writes all three keys.
 */
package com.pelnerix.footpath.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import kotlin.collections.List

class TripJsonAdapter(moshi: Moshi) : JsonAdapter<Trip>() {
    /**
     * `selectName` indices 0, 1 and 2 map to these names in this order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("activity",
        "language", "legs")

    private val activityTypeAdapter: JsonAdapter<ActivityType?> =
        moshi.adapter(ActivityType::class.java, emptySet(), "activity")

    private val stringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "language")

    /**
     * Requested as a parameterized `MutableList<Leg>` type so that Moshi resolves the nested `Leg`
     * adapter.
     */
    private val legsAdapter: JsonAdapter<List<Leg>> =
        moshi.adapter(Types.newParameterizedType(MutableList::class.java, Leg::class.java),
            emptySet(), "legs")

    override fun fromJson(reader: JsonReader): Trip {
        reader.beginObject()

        // The flags let an explicit null for activity or language override the `Trip()` default,
        // while an absent key keeps it.
        var activitySet = false
        var languageSet = false
        var activity: ActivityType? = null
        var language: String? = null
        var legs: List<Leg>? = null

        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    activity = activityTypeAdapter.fromJson(reader)
                    activitySet = true
                }
                1 -> {
                    language = stringAdapter.fromJson(reader)
                    languageSet = true
                }
                2 -> {
                    legs = legsAdapter.fromJson(reader)
                    // `"legs": null` throws a JSON data error naming legs and the reader path.
                    legs ?: throw Util.unexpectedNull("legs", "legs", reader)
                }
            }
        }

        reader.endObject()
        val trip = Trip()
        trip.activity = if (activitySet) activity else trip.activity
        trip.language = if (languageSet) language else trip.language
        // A missing legs key keeps the default empty list.
        trip.legs = legs ?: trip.legs
        return trip
    }

    override fun toJson(writer: JsonWriter, value: Trip?) {
        // A null `Trip` is rejected; wrap with `nullSafe()` to allow it.
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("activity")
        activityTypeAdapter.toJson(writer, value.activity)
        writer.name("language")
        stringAdapter.toJson(writer, value.language)
        writer.name("legs")
        legsAdapter.toJson(writer, value.legs)
        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(Trip)"
    }
}
