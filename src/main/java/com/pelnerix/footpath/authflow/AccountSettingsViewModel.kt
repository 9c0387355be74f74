/*
 * Holds the account settings screen's loading, success and error LiveData and runs the profile
 * update in viewModelScope, so it is cancelled when the view model is cleared; the top-level
 * updateProfile fills all three fields.
 */
package com.pelnerix.footpath.authflow

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

class AccountSettingsViewModel(application: Application) : AndroidViewModel(application) {
    val loading = MutableLiveData<Boolean>()
    val success = MutableLiveData<Boolean>()
    val errorMessage = MutableLiveData<String>()

    fun updateProfile(firstName: String, lastName: String, email: String) {
        viewModelScope.launch {
            com.pelnerix.footpath.authflow.updateProfile(this@AccountSettingsViewModel, firstName, lastName, email)
        }
    }
}
