/*
 * Declares lateinit fields filled after construction, plus a nested Match whose start and end
 * default to 0.
 */
package com.pelnerix.footpath.api.responses

import com.squareup.moshi.JsonClass

/** An autocomplete suggestion */
@JsonClass(generateAdapter = true)
class SearchAutocompleteResult {
    lateinit var id: String

    lateinit var matches: List<Match>

    lateinit var components: List<String>

    @JsonClass(generateAdapter = true)
    class Match {
        var start: Int = 0

        var end: Int = 0
    }
}
