package com.pelnerix.footpath.api

import android.os.Build
import okhttp3.Interceptor
import okhttp3.Response

class UserAgentInterceptor : Interceptor {

    /**
     * Names the app version and the device on every request, for example
     * "Footpath/2.0.2 (1302; Android 14; Pixel 8)".
     */
    override fun intercept(chain: Interceptor.Chain): Response {
        val request =
            chain.request().newBuilder()
                .header("User-Agent", "Footpath/2.0.2 (1302; Android ${Build.VERSION.RELEASE}; ${Build.MODEL})")
                .build()

        return chain.proceed(request)
    }
}
