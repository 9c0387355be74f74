/*
 * Retrofit GET to a full URL given per call, returning the raw, unconverted response body.
 */
package com.pelnerix.footpath.api

import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Url

interface RawFileApi {
    @GET
    suspend fun fetchRawFile(@Url url: String): Response<ResponseBody>
}
