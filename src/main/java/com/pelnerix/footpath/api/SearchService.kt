/*
 * Wraps SearchApi in suspend calls that run on the IO dispatcher and return an ApiResult. A
 * response goes through toApiResult, and an exception thrown while requesting becomes a Failure
 * holding its message. Each SearchService builds one OkHttp client and one Retrofit instance in
 * init, and sharedInstance holds a single lazily built service for callers.
 */
package com.pelnerix.footpath.api

import com.pelnerix.footpath.api.responses.ErrorResponse
import com.pelnerix.footpath.api.responses.SearchAutocompleteResponse
import com.pelnerix.footpath.api.responses.SearchDetailResponse
import com.squareup.moshi.Moshi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import timber.log.Timber

/**
 * Place search through SearchApi: autocomplete suggestions for a query, then the details of one.
 */
class SearchService {
    private val api: SearchApi

    init {
        val loggingInterceptor = HttpLoggingInterceptor(object : HttpLoggingInterceptor.Logger {
            override fun log(message: String) {
                // Every logged line, including headers and bodies, goes to Timber at error
                // priority.
                Timber.e(message)
            }
        })

        // BODY logs the request and response lines, the headers and the full bodies.
        loggingInterceptor.level = HttpLoggingInterceptor.Level.BODY

        // Logging is added last so it records the headers set by the interceptors before it.
        val okHttpClient =
            OkHttpClient.Builder()
                .dns(FallbackDns())
                .addInterceptor(JsonHeaderInterceptor())
                .addInterceptor(UserAgentInterceptor())
                .addInterceptor(LocaleInterceptor())
                .addInterceptor(loggingInterceptor)
                .build()

        // baseUrl gives the footpath.baseUrl system property when it is set, and this default host
        // otherwise.
        val retrofit =
            Retrofit.Builder()
                .client(okHttpClient)
                .baseUrl(baseUrl("https://api.trailservice.example"))
                .addConverterFactory(MoshiConverterFactory.create(Moshi.Builder().build()))
                .build()

        api = retrofit.create(SearchApi::class.java)
    }

    /**
     * A null latitude or longitude leaves the location out of the query.
     */
    suspend fun autocomplete(
        query: String,
        latitude: Double?,
        longitude: Double?
    ): ApiResult<SearchAutocompleteResponse, ErrorResponse> =
        withContext(Dispatchers.IO) {
            try {
                api.autocomplete(query, latitude, longitude).toApiResult()
            } catch (e: Throwable) {
                // A null localizedMessage falls back to "Unknown error", and the code 1 is the
                // same for every failure here.
                Failure(ErrorResponse(1, e.localizedMessage ?: "Unknown error"))
            }
        }

    suspend fun details(id: String): ApiResult<SearchDetailResponse, ErrorResponse> =
        withContext(Dispatchers.IO) {
            try {
                api.getDetails(id).toApiResult()
            } catch (e: Throwable) {
                Failure(ErrorResponse(1, e.localizedMessage ?: "Unknown error"))
            }
        }

    companion object {
        /**
         * by lazy is synchronized by default, so the first access from any thread builds the one
         * shared service.
         */
        val sharedInstance: SearchService by lazy { SearchService() }
    }
}
