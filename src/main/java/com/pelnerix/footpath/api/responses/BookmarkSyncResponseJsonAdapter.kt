/*
 * Reads and writes BookmarkSyncResponse as a JSON object with the keys results, nextSyncToken and
 * nextPageToken. fromJson walks the object once. It matches each key by its index in options and
 * hands the value to the list or string adapter fetched from Moshi at construction. Unknown keys
 * are skipped. results must be present and non-null, while either token left out of the JSON stays
 * null. toJson emits all three keys in the same fixed order.
 */
package com.pelnerix.footpath.api.responses

import com.pelnerix.footpath.models.WaypointBookmark
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

/**
 * ```
 * class BookmarkSyncResponse(
 *   var results: List<WaypointBookmark>,
 *   var nextSyncToken: String?, var nextPageToken: String?
 * )
 * ```
 */
@Suppress("DeprecatedCallableAddReplaceWith")
@OptIn(ExperimentalStdlibApi::class)
class BookmarkSyncResponseJsonAdapter(
    moshi: Moshi
) : JsonAdapter<BookmarkSyncResponse>() {
    /**
     * The index order here drives the when branches in fromJson: 0 is results, 1 is nextSyncToken
     * and 2 is nextPageToken.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("results", "nextSyncToken", "nextPageToken")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter<String?>(String::class.java, emptySet(),
            "nextSyncToken")

    /**
     * Typed as nullable so that a JSON null comes back as null and is then reported as the
     * unexpectedNull error for results.
     */
    private val nullableListOfWaypointBookmarkAdapter: JsonAdapter<List<WaypointBookmark>?> =
            moshi.adapter<List<WaypointBookmark>?>(Types.newParameterizedType(List::class.java,
            WaypointBookmark::class.java), emptySet(), "results")

    override fun toString(): String = "GeneratedJsonAdapter(${"BookmarkSyncResponse"})"

    override fun fromJson(reader: JsonReader): BookmarkSyncResponse {
        var results: List<WaypointBookmark>? = null
        var nextSyncToken: String? = null
        var nextPageToken: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    results = nullableListOfWaypointBookmarkAdapter.fromJson(reader)
                    if (results == null) {
                        throw Util.unexpectedNull("results", "results", reader)
                    }
                }
                1 -> nextSyncToken = nullableStringAdapter.fromJson(reader)
                2 -> nextPageToken = nullableStringAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A missing results key fails here through missingProperty; tokens never seen keep their
        // initial null.
        return BookmarkSyncResponse(
            results = results ?: throw Util.missingProperty("results", "results", reader),
            nextSyncToken = nextSyncToken,
            nextPageToken = nextPageToken
        )
    }

    override fun toJson(writer: JsonWriter, value: BookmarkSyncResponse?) {
        if (value == null) {
            // This method always writes an object, so null must be handled by wrapping the adapter
            // with nullSafe.
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("results")
        nullableListOfWaypointBookmarkAdapter.toJson(writer, value.results)
        writer.name("nextSyncToken")
        // Whether a null token shows up as a JSON null or is dropped depends on the writer's
        // serializeNulls setting.
        nullableStringAdapter.toJson(writer, value.nextSyncToken)
        writer.name("nextPageToken")
        nullableStringAdapter.toJson(writer, value.nextPageToken)
        writer.endObject()
    }
}
