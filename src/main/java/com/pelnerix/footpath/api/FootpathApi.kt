/*
 * Declares the Retrofit endpoints of the main service: registration and login, profile, release
 * notes, store listings and purchase verification, and create, read, update, follow and sync calls
 * for lists, routes and tracks. Each method suspends and returns the raw Retrofit Response,
 * leaving status checks and body parsing to callers. Many calls take a prebuilt RequestBody
 * instead of a typed model, so the caller decides the JSON shape.
 */
package com.pelnerix.footpath.api

import com.pelnerix.footpath.api.responses.AnonymousRegistrationResponse
import com.pelnerix.footpath.api.responses.ListRouteSyncResponse
import com.pelnerix.footpath.api.responses.ListSyncResponse
import com.pelnerix.footpath.api.responses.LoginResponse
import com.pelnerix.footpath.api.responses.MeResponse
import com.pelnerix.footpath.api.responses.ProductResponse
import com.pelnerix.footpath.api.responses.ReceiptPayload
import com.pelnerix.footpath.api.responses.RouteSyncResponse
import com.pelnerix.footpath.api.responses.TrackSyncResponse
import com.pelnerix.footpath.api.responses.VerifyResponse
import com.pelnerix.footpath.models.List
import com.pelnerix.footpath.models.Route
import com.pelnerix.footpath.models.Track
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

interface FootpathApi {
    /**
     * Same path as registerAnonymous; this variant returns the unparsed body, and which kind of
     * account is created depends on the body the caller sends.
     */
    @POST("/v2/users")
    suspend fun registerUser(@Body body: RequestBody): Response<ResponseBody>

    /**
     * Parses the reply into AnonymousRegistrationResponse instead of returning it raw.
     */
    @POST("/v2/users")
    suspend fun registerAnonymous(@Body body: RequestBody): Response<AnonymousRegistrationResponse>

    /**
     * Retrofit leaves null query values out of the URL, so a missing previous_version is simply
     * not sent.
     */
    @GET("/v2/release-notes")
    suspend fun getReleaseNotes(
        @retrofit2.http.Query("platform") platform: String,
        @retrofit2.http.Query("current_version") currentVersionId: String,
        @retrofit2.http.Query("previous_version") previousVersionId: String?
    ): Response<ResponseBody>

    @POST("/v2/authenticate")
    suspend fun authenticate(@Body body: RequestBody): Response<LoginResponse>

    @POST("/v2/reset_password")
    suspend fun resetPassword(@Body body: RequestBody): Response<ResponseBody>

    @GET("/v2/me")
    suspend fun getMe(): Response<MeResponse>

    @PATCH("/v2/me")
    suspend fun updateMe(@Body body: RequestBody): Response<ResponseBody>

    @GET("/v2/store/product-listings")
    suspend fun getProductListings(
        @Query("lang") lang: String
    ): Response<ProductResponse>

    @POST("/v2/store/verify")
    suspend fun verifyStorePurchase(@Body receiptPayload: ReceiptPayload):
            Response<VerifyResponse>

    @POST("/v2/link")
    suspend fun link(@Body body: RequestBody): Response<ResponseBody>

    /**
     * Both tokens may be null; null values are omitted from the query string, so a call with
     * neither sends no parameters.
     */
    @GET("/v2/lists")
    suspend fun getListSyncs(
        @Query("sync_token") syncToken: String?,
        @Query("page_token") pageToken: String?
    ): Response<ListSyncResponse>

    @GET("/v2/routes")
    suspend fun getRouteSyncs(
        @Query("sync_token") syncToken: String?,
        @Query("page_token") pageToken: String?
    ): Response<RouteSyncResponse>

    /**
     * The list id fills the path segment and is URL-encoded by Retrofit.
     */
    @GET("/v2/lists/{listId}/routes")
    suspend fun getListRouteSyncs(
        @Path("listId") listId: String,
        @Query("sync_token") syncToken: String?,
        @Query("page_token") pageToken: String?
    ): Response<ListRouteSyncResponse>

    @GET("/v2/tracks")
    suspend fun getTrackSyncs(
        @Query("sync_token") syncToken: String?,
        @Query("page_token") pageToken: String?
    ): Response<TrackSyncResponse>

    /**
     * List here is the imported app model, which shadows Kotlin's List throughout this file.
     */
    @GET("/v2/lists/{id}")
    suspend fun getList(@Path("id") id: String): Response<List>

    @POST("/v2/lists")
    suspend fun createList(@Body list: List): Response<List>

    @PATCH("/v2/lists/{id}")
    suspend fun updateList(
        @Path("id") id: String,
        @Body list: List
    ): Response<List>

    /**
     * Follow and unfollow share one path and differ only by PUT versus DELETE.
     */
    @PUT("/v2/lists/{id}/following")
    suspend fun followList(
        @Path("id") id: String
    ): Response<ResponseBody>

    @DELETE("/v2/lists/{id}/following")
    suspend fun unfollowList(
        @Path("id") id: String
    ): Response<ResponseBody>

    @GET("/v2/routes/{id}")
    suspend fun getRoute(@Path("id") id: String): Response<Route>

    @GET("/v2/tracks/{id}")
    suspend fun getTrack(@Path("id") id: String): Response<Track>

    @POST("/v2/routes")
    suspend fun createRoute(@Body route: Route): Response<Route>

    @PATCH("/v2/routes/{id}")
    suspend fun updateRoute(
        @Path("id") id: String,
        @Body route: Route
    ): Response<Route>

    @Multipart
    @POST("/v2/tracks")
    suspend fun createTrack(
        @Part GPX: MultipartBody.Part,
        @Part data: MultipartBody.Part
    ): Response<Track>

    @PATCH("/v2/tracks/{id}")
    suspend fun updateTrack(
        @Path("id") id: String,
        @Body track: Track
    ): Response<Track>
}
