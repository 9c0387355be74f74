/*
 * Converts the account JSON object to a MeResponse and back, with each value handed to an adapter
 * that Moshi supplies when the adapter is built. fromJson scans keys in any order into local
 * nullable variables and builds MeResponse only once the object closes, so a missing required key
 * is found at the end. id and elite are required and must not be null. The four text fields may be
 * absent or null. toJson writes all six keys in a fixed order.
 */
package com.pelnerix.footpath.api.responses

import com.pelnerix.footpath.models.EliteStatus
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class MeResponseJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<MeResponse>() {
    /**
     * The position in this list is the index that selectName returns, so the branches in fromJson
     * must keep the same order; inserting a name shifts every later branch.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("id", "firstName", "lastName", "email", "username", "elite")
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "id")
    /**
     * One adapter serves all four text fields: firstName, lastName, email and username.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "firstName")
    private val eliteStatusAdapter: JsonAdapter<EliteStatus> = moshi.adapter(EliteStatus::class.java, emptySet(), "elite")

    override fun fromJson(reader: JsonReader): MeResponse {
        reader.beginObject()
        var id: Int? = null
        var firstName: String? = null
        var lastName: String? = null
        var email: String? = null
        var username: String? = null
        var elite: EliteStatus? = null
        while (reader.hasNext()) {
            // A repeated key overwrites the earlier value, e.g. {"id":1,"id":2} yields id 2.
            when (reader.selectName(options)) {
                -1 -> {
                    // For a name not in options, both the name and its value, even a nested
                    // object, are consumed so the loop stays on the next key.
                    reader.skipName()
                    reader.skipValue()
                }
                // An explicit null id fails here with unexpectedNull, while an absent id fails
                // later with missingProperty, so the two errors tell those cases apart.
                0 -> id = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
                1 -> firstName = stringAdapter.fromJson(reader)
                2 -> lastName = stringAdapter.fromJson(reader)
                3 -> email = stringAdapter.fromJson(reader)
                4 -> username = stringAdapter.fromJson(reader)
                5 -> elite = eliteStatusAdapter.fromJson(reader) ?: throw Util.unexpectedNull("elite", "elite", reader)
                else -> {}
            }
        }
        reader.endObject()
        // Required fields are checked only after endObject, so an object with elite but no id is
        // read in full before the missingProperty error.
        return MeResponse(
            id = id ?: throw Util.missingProperty("id", "id", reader),
            firstName = firstName,
            lastName = lastName,
            email = email,
            username = username,
            elite = elite ?: throw Util.missingProperty("elite", "elite", reader),
        )
    }

    /**
     * Null is rejected rather than written as JSON null.
     */
    override fun toJson(writer: JsonWriter, value: MeResponse?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        intAdapter.toJson(writer, value.id)
        writer.name("firstName")
        stringAdapter.toJson(writer, value.firstName)
        writer.name("lastName")
        stringAdapter.toJson(writer, value.lastName)
        writer.name("email")
        stringAdapter.toJson(writer, value.email)
        writer.name("username")
        stringAdapter.toJson(writer, value.username)
        writer.name("elite")
        eliteStatusAdapter.toJson(writer, value.elite)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(MeResponse)"
}
