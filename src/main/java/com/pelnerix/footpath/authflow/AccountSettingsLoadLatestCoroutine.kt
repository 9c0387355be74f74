package com.pelnerix.footpath.authflow

import com.pelnerix.footpath.api.FootpathApiRepository
import com.pelnerix.footpath.auth.AuthManager

internal suspend fun AccountSettingsFragment.loadLatest() {
    val me = FootpathApiRepository.instance.getMe().value
    // Names update and fields reload only when the fetch returned a user; a null result changes
    // nothing.
    if (me != null) {
        (AuthManager.instance ?: throw IllegalStateException("AuthManager must be initialized"))
            .firstName = me.firstName
        (AuthManager.instance ?: throw IllegalStateException("AuthManager must be initialized"))
            .lastName = me.lastName
        this.prefillFields()
    }
}
