/*
 * Signs a user in and publishes progress, outcome and error text through the view model's LiveData
 * fields. An anonymous session holding a token is upgraded by linking the credentials, otherwise a
 * plain login runs. A null response from AuthManager counts as success and a non-null one as
 * failure, and each outcome is reported to Analytics.
 */
package com.pelnerix.footpath.authflow

import android.app.Application
import com.pelnerix.footpath.R
import com.pelnerix.footpath.analytics.Analytics
import com.pelnerix.footpath.analytics.Analytics.AnalyticsEvent
import com.pelnerix.footpath.auth.AuthManager
import timber.log.Timber

internal suspend fun LoginViewModel.loginCoroutine(email: String, password: String) {
    loading.value = true

    // Linking is tried only when the session is anonymous and also holds a token; any other state
    // falls through to a plain login.
    val response = if (
        (AuthManager.getInstance() ?: throw IllegalStateException("AuthManager must be initialized")).isAnonymous &&
        (AuthManager.getInstance() ?: throw IllegalStateException("AuthManager must be initialized")).hasAuthToken
    ) {
        var linkResponse = (AuthManager.getInstance() ?: throw IllegalStateException("AuthManager must be initialized"))
            .link(email, password)
        // A 410 status on linking means the account is already linked, so the flow retries as a
        // login.
        if (linkResponse?.code == 410) {
            Timber.e("Already linked")
            Analytics.logEvent(AnalyticsEvent.LoginAlreadyLinked, null)
            // Already linked: sign in normally and report the result of this login
            linkResponse = (AuthManager.getInstance() ?: throw IllegalStateException("AuthManager must be initialized"))
                .login(email, password)
        }
        // After a 410 retry, the login result is still logged under the link events.
        if (linkResponse != null) {
            Analytics.logEventWithMessage(
                AnalyticsEvent.LoginLinkError, linkResponse.error,
                mapOf("status_code" to linkResponse.code)
            )
        } else {
            Analytics.logEvent(AnalyticsEvent.LoginLink, null)
        }
        linkResponse
    } else {
        (AuthManager.getInstance() ?: throw IllegalStateException("AuthManager must be initialized"))
            .login(email, password)
            .also {
                if (it != null) {
                    Analytics.logEventWithMessage(
                        AnalyticsEvent.LoginError, it.error,
                        mapOf("status_code" to it.code)
                    )
                } else {
                    Analytics.logEvent(AnalyticsEvent.Login, null)
                }
            }
    }

    errorMessage.value = when {
        // Field-level errors take precedence over the general message and are joined one per line,
        // so two field errors give two lines.
        response?.errors != null -> response.errors.entries.joinToString("\n") { it.value.msg }
        response != null -> response.error
        else -> null
    }.let { if (response?.code == 401) getApplication<Application>().getString(R.string.login_error_message_invalid) else it }

    success.value = response == null

    loading.value = false
}
