/*
 * Parses and writes LoginResponse as a JSON object with the string keys token and firebase. Both
 * fields share one string adapter obtained from Moshi at construction. fromJson accepts the keys
 * in any order and ignores others. A key that is null throws at once, and a key that is missing
 * throws after the object is read. toJson writes token and then firebase.
 */
package com.pelnerix.footpath.api.responses

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class LoginResponseJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<LoginResponse>() {
    /**
     * Index 0 is token and index 1 is firebase, as the when in fromJson expects.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("token", "firebase")

    /**
     * Both required fields use this one adapter, requested under the name token.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "token")

    override fun toString(): String = "GeneratedJsonAdapter(LoginResponse)"

    override fun fromJson(reader: JsonReader): LoginResponse {
        var _token: String? = null
        var _firebase: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit null token is rejected as it is read.
                0 ->
                    _token =
                        stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                            "token",
                            "token",
                            reader,
                        )
                1 ->
                    _firebase =
                        stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                            "firebase",
                            "firebase",
                            reader,
                        )
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Missing token or firebase throws here, after endObject has consumed the whole object.
        return LoginResponse(
            token = _token ?: throw Util.missingProperty("token", "token", reader),
            firebase = _firebase ?: throw Util.missingProperty("firebase", "firebase", reader),
        )
    }

    override fun toJson(
        writer: JsonWriter,
        value: LoginResponse?,
    ) {
        // A null value is refused outright instead of being written as JSON null.
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("token")
        stringAdapter.toJson(writer, value.token)
        writer.name("firebase")
        stringAdapter.toJson(writer, value.firebase)
        writer.endObject()
    }
}
