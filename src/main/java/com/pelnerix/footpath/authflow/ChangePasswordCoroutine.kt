/*
 * Changes the password through AuthManager while keeping a ChangePasswordViewModel's LiveData in
 * step: loading goes true, the result is logged to analytics with its status code, an error text
 * is chosen, then success is set and loading goes false last.
 */
package com.pelnerix.footpath.authflow

import android.app.Application
import com.pelnerix.footpath.R
import com.pelnerix.footpath.analytics.Analytics
import com.pelnerix.footpath.auth.AuthManager

internal suspend fun changePassword(viewModel: ChangePasswordViewModel, email: String, password: String) {
    val event = Analytics.AnalyticsEvent.ChangePassword
    viewModel.loading.value = true
    val error = (AuthManager.instance ?: throw IllegalStateException("AuthManager must be initialized"))
        .changePassword(email, password)
    if (error != null) {
        Analytics.logEventWithMessage(event, error.error, mapOf("status_code" to error.code))
    } else {
        Analytics.logEvent(event, null)
    }
    // Entries of error.errors, when present, are joined one msg per line, else the plain error
    // text is used; a 401 replaces either with the localized invalid-password string, and success
    // leaves null.
    viewModel.errorMessage.value = when {
        error != null && error.errors != null -> error.errors.values.joinToString(separator = "\n") { it.msg }
        error != null -> error.error
        else -> null
    }.let { errorMessage ->
        when {
            error != null && error.code == 401 -> viewModel.getApplication<Application>().getString(R.string.change_password_error_message_invalid)
            else -> errorMessage
        }
    }
    viewModel.success.value = error == null
    viewModel.loading.value = false
}
