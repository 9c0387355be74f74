/*
 * Holds autocomplete results plus an integer source, which defaults to -1.
 */
package com.pelnerix.footpath.api.responses

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class SearchAutocompleteResponse {
    lateinit var results: List<SearchAutocompleteResult>
    var source: Int = -1
}
