package com.pelnerix.footpath.authflow

import com.google.android.material.textfield.TextInputEditText
import com.pelnerix.footpath.R
import com.pelnerix.footpath.api.FootpathApiRepository
import com.pelnerix.footpath.auth.AuthManager

internal suspend fun AccountSettingsFragment.loadLatest() {
    val me = FootpathApiRepository.instance.getMe().value
    // Names update and fields reload only when the fetch returned a user; a null result changes
    // nothing.
    if (me != null) {
        // A field that still shows the cached name is emptied, so prefillFields puts the fetched
        // name in it; a field the user has edited keeps the edit.
        val auth = AuthManager.instance ?: throw IllegalStateException("AuthManager must be initialized")
        for ((id, cached) in listOf(R.id.account_settings_textfield_first_name to auth.firstName,
                R.id.account_settings_textfield_last_name to auth.lastName)) {
            requireView().findViewById<TextInputEditText>(id).takeIf { it.text.toString() == cached.orEmpty() }?.text?.clear()
        }
        (AuthManager.instance ?: throw IllegalStateException("AuthManager must be initialized"))
            .firstName = me.firstName
        (AuthManager.instance ?: throw IllegalStateException("AuthManager must be initialized"))
            .lastName = me.lastName
        this.prefillFields()
    }
}
