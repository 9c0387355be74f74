/*
 * Sets the Accept-Language header on every request, replacing any existing value, from the
 * device's locale settings.
 */
package com.pelnerix.footpath.api

import android.os.Build
import android.os.LocaleList
import okhttp3.Interceptor
import okhttp3.Response
import java.util.Locale

class LocaleInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val requestBuilder = request.newBuilder()

        // On Android N and newer this is the full preference list, e.g. "en-US,de-DE"; older
        // versions send only the default language, e.g. "en".
        val locales =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                LocaleList.getDefault().toLanguageTags()
            }
            else {
                Locale.getDefault().language
            }
        requestBuilder.header("Accept-Language", locales)

        return chain.proceed(requestBuilder.build())
    }
}
