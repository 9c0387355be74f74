/*
 * Declares module-internal routing endpoints for snapping, guidance returned as a Trip, and
 * attributes; each takes a caller-built RequestBody and returns the raw Retrofit Response.
 */
package com.pelnerix.footpath.api

import com.pelnerix.footpath.api.responses.AttributesResponse
import com.pelnerix.footpath.api.responses.SnapResponse
import com.pelnerix.footpath.models.Trip
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

internal interface RoutingApi {
    @POST("/v2/routing/snap")
    suspend fun snap(@Body body: RequestBody): Response<SnapResponse>

    @POST("/v2/routing/guidance")
    suspend fun getGuidance(@Body body: RequestBody): Response<Trip>

    @POST("/v2/routing/attributes")
    suspend fun getAttributes(@Body body: RequestBody): Response<AttributesResponse>
}
