/*
 * Declares search autocomplete and detail lookup. Latitude and longitude are nullable, and
 * Retrofit drops null query values, so autocomplete without a position sends only q.
 */
package com.pelnerix.footpath.api

import com.pelnerix.footpath.api.responses.SearchAutocompleteResponse
import com.pelnerix.footpath.api.responses.SearchDetailResponse
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

interface SearchApi {
    @GET("/v2/search/autocomplete")
    suspend fun autocomplete(
        @Query("q") query: String,
        @Query("lat") latitude: Double?,
        @Query("lon") longitude: Double?
    ): Response<SearchAutocompleteResponse>

    @GET("/v2/search/details")
    suspend fun getDetails(@Query("id") id: String): Response<SearchDetailResponse>
}
