/*
 * Declares the single elevation endpoint, to which ElevationService posts a JSON body holding an
 * encoded polyline.
 */
package com.pelnerix.footpath.api

import com.pelnerix.footpath.api.responses.ElevationResponse
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

interface FootpathElevationApi {
    @POST("/v2/elevations")
    suspend fun fetchElevations(@Body body: RequestBody): Response<ElevationResponse>
}
