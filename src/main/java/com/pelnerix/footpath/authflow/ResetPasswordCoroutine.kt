/*
 * Starts a password reset for an email through AuthManager and reports the outcome in a
 * ForgotPasswordViewModel's LiveData, setting loading true first and false last.
 */
package com.pelnerix.footpath.authflow

import com.pelnerix.footpath.analytics.Analytics
import com.pelnerix.footpath.auth.AuthManager

internal suspend fun resetPassword(viewModel: ForgotPasswordViewModel, email: String) {
    viewModel.loading.value = true
    val error = (AuthManager.instance ?: throw IllegalStateException("AuthManager must be initialized"))
        .resetPassword(email)
    // Failure and success log different analytics events; only the failure carries the message and
    // status code.
    if (error != null) {
        Analytics.logEventWithMessage(
            Analytics.AnalyticsEvent.ResetPasswordError,
            error.error,
            mapOf("status_code" to error.code)
        )
    } else {
        Analytics.logEvent(Analytics.AnalyticsEvent.ResetPassword, null)
    }
    // Entries of error.errors, when present, are joined one msg per line; otherwise the plain
    // error text is used, or null on success.
    viewModel.errorMessage.value = when {
        error != null && error.errors != null -> error.errors.values.joinToString(separator = "\n") { it.msg }
        error != null -> error.error
        else -> null
    }
    viewModel.success.value = error == null
    viewModel.loading.value = false
}
