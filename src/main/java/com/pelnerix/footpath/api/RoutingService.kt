/*
 * Client for three backend routing endpoints: attributes, snap and guidance. Each call encodes the
 * points as a precision-5 polyline, builds a JSON body with the activity and any call-specific
 * fields, and posts it on the IO dispatcher. Anything thrown becomes a Failure with code 1 instead
 * of propagating. The Retrofit client, which uses Moshi with a point adapter, is built once per
 * process in the constructor and reached through instance or getInstance.
 */
package com.pelnerix.footpath.api

import com.pelnerix.footpath.api.responses.AttributesResponse
import com.pelnerix.footpath.api.responses.ErrorResponse
import com.pelnerix.footpath.api.responses.SnapResponse
import com.pelnerix.footpath.models.ActivityType
import com.mapbox.geojson.Point
import com.mapbox.geojson.utils.PolylineUtils
import com.squareup.moshi.Moshi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONObject
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import timber.log.Timber

class RoutingService {
    private var api: RoutingApi

    init {
        val loggingInterceptor = HttpLoggingInterceptor(object : HttpLoggingInterceptor.Logger {
            override fun log(message: String) {
                Timber.e(message)
            }
        })

        loggingInterceptor.level = HttpLoggingInterceptor.Level.BODY

        // Interceptors run in the order they are added, so the logger sees the headers set by the
        // interceptors before it.
        val okHttpClient =
            OkHttpClient.Builder()
                .dns(FallbackDns())
                .addInterceptor(JsonHeaderInterceptor())
                .addInterceptor(UserAgentInterceptor())
                .addInterceptor(LocaleInterceptor())
                .addInterceptor(loggingInterceptor)
                .build()

        val moshi = Moshi.Builder().add(PointAdapter()).build()

        val retrofit =
            Retrofit.Builder()
                .client(okHttpClient)
                .baseUrl(baseUrl("https://backend.example"))
                .addConverterFactory(MoshiConverterFactory.create(moshi))
                .build()

        api = retrofit.create(RoutingApi::class.java)
    }

    suspend fun attributes(
        points: List<Point>,
        activity: ActivityType,
    ): ApiResult<AttributesResponse, ErrorResponse> {
        // Precision 5 scales coordinates by 100000 and rounds them, so latitude 51.50735 becomes
        // 5150735; the server must decode with the same precision.
        val polyline = PolylineUtils.encode(points, 5)
        val postBody =
            JSONObject().apply {
                put("polyline", polyline)
                put("activity", activity.value)
            }
        val body = postBody.toRequestBody()
        return withContext(Dispatchers.IO) {
            try {
                val response = api.getAttributes(body)
                response.toApiResult()
            } catch (e: Throwable) {
                // Anything thrown while calling or converting becomes Failure with code 1 rather
                // than escaping to the caller.
                Failure(ErrorResponse(1, e.localizedMessage ?: "Unknown error"))
            }
        }
    }

    suspend fun snap(
        points: List<Point>,
        activity: ActivityType,
        zoom: Double,
        snapFirst: Boolean,
        snapLast: Boolean,
    ): ApiResult<SnapResponse, ErrorResponse> {
        val polyline = PolylineUtils.encode(points, 5)
        val postBody =
            JSONObject().apply {
                put("polyline", polyline)
                put("activity", activity.value)
                put("zoom", zoom)
                // The snap flags are sent only when true, so a false flag is left out of the body.
                if (snapFirst) put("snapFirst", snapFirst)
                if (snapLast) put("snapLast", snapLast)
            }
        val body = postBody.toRequestBody()
        return withContext(Dispatchers.IO) {
            try {
                val response = api.snap(body)
                response.toApiResult()
            } catch (e: Throwable) {
                Failure(ErrorResponse(1, e.localizedMessage ?: "Unknown error"))
            }
        }
    }

    suspend fun guidance(
        points: List<Point>,
        activity: ActivityType,
        heading: Double? = null,
    ): ApiResult<*, ErrorResponse> {
        val polyline = PolylineUtils.encode(points, 5)
        val postBody =
            JSONObject().apply {
                put("polyline", polyline)
                put("activity", activity.value)
                // JSONObject.put with a null value removes the key, so the default null heading
                // leaves heading out of the body.
                put("heading", heading)
            }
        val body = postBody.toRequestBody()
        return withContext(Dispatchers.IO) {
            try {
                val response = api.getGuidance(body)
                response.toApiResult()
            } catch (e: Throwable) {
                Failure(ErrorResponse(1, e.localizedMessage ?: "Unknown error"))
            }
        }
    }

    companion object {
        @Volatile
        private var sharedInstance: RoutingService? = null

        /**
         * A property form of getInstance, exposed to Java as instance().
         */
        val instance: RoutingService
            @JvmName("instance") get() = getInstance()

        fun getInstance(): RoutingService =
            sharedInstance ?: synchronized(this) {
                sharedInstance ?: RoutingService().also { sharedInstance = it }
            }
    }
}
