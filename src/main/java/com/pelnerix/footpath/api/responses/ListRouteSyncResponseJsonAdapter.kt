/*
 * Converts ListRouteSyncResponse to and from a JSON object with results, nextSyncToken and
 * nextPageToken. fromJson reads keys in any order into locals and ignores unknown ones. It then
 * requires results and leaves either token null when that token is absent or null. toJson always
 * writes all three keys in the same order.
 */
package com.pelnerix.footpath.api.responses

import com.pelnerix.footpath.models.ListRoute
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class ListRouteSyncResponseJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<ListRouteSyncResponse>() {
    /**
     * The position of each name is the index selectName returns, which the when branches in
     * fromJson depend on.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("results", "nextSyncToken", "nextPageToken")

    private val listOfListRouteAdapter: JsonAdapter<List<ListRoute>> =
        moshi.adapter(
            Types.newParameterizedType(List::class.java, ListRoute::class.java),
            emptySet(),
            "results",
        )

    /**
     * One nullable string adapter serves both token keys, even though it is requested under the
     * name nextSyncToken.
     */
    private val stringAdapter: JsonAdapter<String?> =
        moshi.adapter(
            String::class.java,
            emptySet(),
            "nextSyncToken",
        )

    override fun toString(): String = "GeneratedJsonAdapter(ListRouteSyncResponse)"

    override fun fromJson(reader: JsonReader): ListRouteSyncResponse {
        var results: List<ListRoute>? = null
        var nextSyncToken: String? = null
        var nextPageToken: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit null for results throws here, while a missing results throws after
                // the loop. An empty array is accepted as an empty list.
                0 ->
                    results = listOfListRouteAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull(
                            "results",
                            "results",
                            reader,
                        )
                // Tokens accept explicit null. If a key repeats, its later value overwrites the
                // earlier one.
                1 -> nextSyncToken = stringAdapter.fromJson(reader)
                2 -> nextPageToken = stringAdapter.fromJson(reader)
                -1 -> {
                    // Unknown keys are dropped with their values, so extra server fields do not
                    // break parsing.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return ListRouteSyncResponse(
            results = results ?: throw Util.missingProperty("results", "results", reader),
            nextSyncToken = nextSyncToken,
            nextPageToken = nextPageToken,
        )
    }

    override fun toJson(
        writer: JsonWriter,
        value: ListRouteSyncResponse?,
    ) {
        // A null value is rejected rather than written as JSON null.
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("results")
        listOfListRouteAdapter.toJson(writer, value.results)
        writer.name("nextSyncToken")
        stringAdapter.toJson(writer, value.nextSyncToken)
        writer.name("nextPageToken")
        stringAdapter.toJson(writer, value.nextPageToken)
        writer.endObject()
    }
}
