/*
 * Rewrites each outgoing request to carry a JSON Content-Type header, replacing any existing one,
 * then passes it down the chain.
 */
package com.pelnerix.footpath.api

import okhttp3.Interceptor
import okhttp3.Response

class JsonHeaderInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()

        val request =
            original.newBuilder().header("Content-Type", "application/json").build()

        return chain.proceed(request)
    }
}
