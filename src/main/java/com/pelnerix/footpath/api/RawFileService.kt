/*
 * Downloads a file from any URL as bytes through one process-wide Retrofit client. The client is
 * built once in the constructor with DNS, header and body-logging interceptors. Callers take the
 * shared object from getInstance and then call getRawTrackSegments, which runs on the IO
 * dispatcher.
 */
package com.pelnerix.footpath.api

import com.pelnerix.footpath.api.responses.ErrorResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import timber.log.Timber

class RawFileService {
    private var api: RawFileApi

    init {
        val loggingInterceptor = HttpLoggingInterceptor(object : HttpLoggingInterceptor.Logger {
            override fun log(message: String) {
                Timber.e(message)
            }
        })

        // BODY level logs full request and response bodies, which here go to Timber at error
        // level.
        loggingInterceptor.level = HttpLoggingInterceptor.Level.BODY

        val okHttpClientBuilder =
            OkHttpClient.Builder()
                .dns(FallbackDns())
                .addInterceptor(UserAgentInterceptor())
                .addInterceptor(LocaleInterceptor())
                .addInterceptor(loggingInterceptor)

        val okHttpClient = okHttpClientBuilder.build()

        val retrofitBuilder =
            Retrofit.Builder().client(okHttpClient).baseUrl(baseUrl("https://backend.example"))

        val retrofit = retrofitBuilder.build()

        api = retrofit.create(RawFileApi::class.java)
    }

    suspend fun getRawTrackSegments(url: String): ApiResult<ByteArray, ErrorResponse> {
        return withContext(Dispatchers.IO) {
            try {
                val response = api.fetchRawFile(url)
                // bytes() reads and closes the body, so it is read only once; a non-success
                // response becomes Failure with its HTTP status code.
                val bytes = response.body()?.bytes()
                if (response.isSuccessful && bytes != null) {
                    Success(bytes)
                } else {
                    Failure(ErrorResponse(response.code(), "Unknown error"))
                }
            } catch (e: Throwable) {
                // Code 1 marks a thrown exception, such as a network failure, rather than an HTTP
                // status.
                Failure(ErrorResponse(1, e.localizedMessage ?: "Unknown error"))
            }
        }
    }

    companion object {
        @Volatile
        private var instance: RawFileService? = null

        fun getInstance() =
            instance ?: synchronized(this) {
                instance ?: RawFileService().also { instance = it }
            }
    }
}
