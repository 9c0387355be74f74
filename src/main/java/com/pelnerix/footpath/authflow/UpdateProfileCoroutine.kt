/*
 * Sends a first name, last name and email change through AuthManager and reports the result in an
 * AccountSettingsViewModel's LiveData, with loading set true before the call and false after every
 * other field.
 */
package com.pelnerix.footpath.authflow

import com.pelnerix.footpath.analytics.Analytics
import com.pelnerix.footpath.auth.AuthManager

internal suspend fun updateProfile(
    viewModel: AccountSettingsViewModel,
    firstName: String,
    lastName: String,
    email: String
) {
    val event = Analytics.AnalyticsEvent.UpdateProfile
    viewModel.loading.value = true
    val error = (AuthManager.instance ?: throw IllegalStateException("AuthManager must be initialized"))
        .updateProfile(firstName, lastName, email)
    if (error != null) {
        Analytics.logEventWithMessage(event, error.error, mapOf("status_code" to error.code))
    } else {
        Analytics.logEvent(event, null)
    }
    // With per-field errors each msg gets its own line, so two entries give two lines; without
    // them the error text is used, and success sets null.
    viewModel.errorMessage.value = when {
        error != null && error.errors != null -> error.errors.values.joinToString(separator = "\n") { it.msg }
        error != null -> error.error
        else -> null
    }
    viewModel.success.value = error == null
    viewModel.loading.value = false
}
