/*
 * Reads and writes RouteSyncResponse as a JSON object with a required results array of Route and
 * two optional string tokens. fromJson fills locals in any key order, treats only results as
 * mandatory, and constructs the response after the object ends. toJson writes all three keys in
 * fixed order.
 */
package com.pelnerix.footpath.api.responses

import com.pelnerix.footpath.models.Route
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class RouteSyncResponseJsonAdapter(
    moshi: Moshi
) : JsonAdapter<RouteSyncResponse>() {
    private val options: JsonReader.Options = JsonReader.Options.of("results", "nextSyncToken",
        "nextPageToken")
    private val resultsAdapter: JsonAdapter<List<Route>> = moshi.adapter<List<Route>>(
        Types.newParameterizedType(List::class.java, Route::class.java), emptySet(), "results")
    /**
     * Typed String?, so the token branches keep whatever the adapter returns, null included, with
     * no unexpectedNull check. One adapter serves both nextSyncToken and nextPageToken.
     */
    private val stringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        emptySet(), "nextSyncToken")

    override fun fromJson(reader: JsonReader): RouteSyncResponse {
        var result0: List<Route>? = null
        var result1: String? = null
        var result2: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    result0 = resultsAdapter.fromJson(reader) ?: throw Util.unexpectedNull("results",
                            "results", reader)
                }
                1 -> result1 = stringAdapter.fromJson(reader)
                2 -> result2 = stringAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Example: {"results":[]} yields an empty list with both tokens null, since an absent
        // token key simply leaves its local null. Only a missing results key throws.
        return RouteSyncResponse(
                result0 ?: throw Util.missingProperty("results", "results", reader),
                result1,
                result2
        )
    }

    override fun toJson(writer: JsonWriter, value: RouteSyncResponse?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("results")
        resultsAdapter.toJson(writer, value.results)
        writer.name("nextSyncToken")
        // The key is written even when the token is null; the value goes to the string adapter
        // unchanged.
        stringAdapter.toJson(writer, value.nextSyncToken)
        writer.name("nextPageToken")
        stringAdapter.toJson(writer, value.nextPageToken)
        writer.endObject()
    }

    override fun toString(): String = buildString(42) {
            append("GeneratedJsonAdapter(").append("RouteSyncResponse").append(')') }
}
