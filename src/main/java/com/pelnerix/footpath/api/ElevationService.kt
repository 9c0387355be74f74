/*
 * Fetches elevations for a list of points from the elevation endpoint through one lazily created
 * shared instance. Construction builds an OkHttp client with the fallback DNS, header interceptors
 * and body logging, then a Retrofit proxy of FootpathElevationApi. getElevations thins large
 * inputs, encodes them as a polyline inside a JSON body and runs the call on the IO dispatcher,
 * turning any thrown error into a Failure.
 */
package com.pelnerix.footpath.api

import com.pelnerix.footpath.api.responses.ElevationResponse
import com.pelnerix.footpath.api.responses.ErrorResponse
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

class ElevationService {
    private val api: FootpathElevationApi

    init {
        val loggingInterceptor = HttpLoggingInterceptor(TimberLogger())
        // BODY level logs full request and response bodies, which TimberLogger writes at error
        // priority.
        loggingInterceptor.level = HttpLoggingInterceptor.Level.BODY

        // Application interceptors run in the order added, so the logging interceptor sees the
        // headers the earlier ones set.
        val okHttpClient = OkHttpClient.Builder()
            .dns(FallbackDns())
            .addInterceptor(JsonHeaderInterceptor())
            .addInterceptor(UserAgentInterceptor())
            .addInterceptor(LocaleInterceptor())
            .addInterceptor(loggingInterceptor)
            .build()

        val moshi = Moshi.Builder()
            .build()

        val retrofit = Retrofit.Builder()
            .client(okHttpClient)
            .baseUrl(baseUrl("https://api.service.example"))
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .build()

        this.api = retrofit.create(FootpathElevationApi::class.java)
    }

    class TimberLogger : HttpLoggingInterceptor.Logger {
        override fun log(message: String) {
            Timber.e(message)
        }
    }

    suspend fun getElevations(points: List<Point>): ApiResult<ElevationResponse, ErrorResponse> {
        var pointList = points
        if (points.size > 200) {
            var epsilon = 1E-5
            // Each pass simplifies the original list with a tenfold larger tolerance, e.g. 500
            // points might give 320 at 1E-5, then 150 at 1E-4, which ends the loop.
            while (pointList.size > 200) {
                pointList = PolylineUtils.simplify(points, epsilon)
                epsilon *= 10.0
            }
        }

        val polyline = PolylineUtils.encode(pointList, 5)
        val json = JSONObject()
        json.put("polyline", polyline)
        return withContext(Dispatchers.IO) {
            try {
                api.fetchElevations(json.toRequestBody()).parseResponse()
            } catch (e: Throwable) {
                // Any thrown error becomes error code 1 with its message.
                Failure(ErrorResponse(1, e.localizedMessage ?: "Unknown error"))
            }
        }
    }

    companion object {
        @Volatile
        private var sharedInstance: ElevationService? = null

        val instance: ElevationService
            /**
             * JvmName keeps this getter from clashing with getInstance() on the JVM.
             */
            @JvmName("instance") get() = getInstance()

        fun getInstance(): ElevationService {
            // Double-checked locking; @Volatile makes the stored instance visible to other
            // threads.
            return sharedInstance ?: synchronized(this) {
                sharedInstance ?: ElevationService().also {
                    sharedInstance = it
                }
            }
        }
    }
}
