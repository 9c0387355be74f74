/*
 * Registers a new account and publishes loading, success and error text through the sign-up view
 * model's LiveData. A null result from register means success and is logged as a Signup event. A
 * non-null result is logged with its status code and becomes the error message.
 */
package com.pelnerix.footpath.authflow

import com.pelnerix.footpath.analytics.Analytics
import com.pelnerix.footpath.analytics.Analytics.AnalyticsEvent
import com.pelnerix.footpath.auth.AuthManager

internal suspend fun SignUpViewModel.signUpCoroutine(
    email: String, username: String, password: String, firstName: String, lastName: String
) {
    loading.value = true

    val response =
        (AuthManager.getInstance() ?: throw IllegalStateException("AuthManager must be initialized"))
            .register(firstName, lastName, email, password, null)
            .also {
                if (it != null) {
                    Analytics.logEventWithMessage(
                        AnalyticsEvent.SignupError, it.error,
                        mapOf("status_code" to it.code)
                    )
                } else {
                    Analytics.logEvent(AnalyticsEvent.Signup, null)
                }
            }

    errorMessage.value = when {
        // Field errors, when present, replace the general error, one message per line.
        response?.errors != null -> response.errors.entries.joinToString("\n") { it.value.msg }
        response != null -> response.error
        else -> null
    }

    success.value = response == null

    loading.value = false
}
