/*
 * Holds the change-password screen's loading, success and error LiveData; changePassword launches
 * the top-level changePassword in viewModelScope, passing its two strings on in order as that
 * function's email and password parameters.
 */
package com.pelnerix.footpath.authflow

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

class ChangePasswordViewModel(application: Application) : AndroidViewModel(application) {
    val loading = MutableLiveData<Boolean>()
    val success = MutableLiveData<Boolean>()
    val errorMessage = MutableLiveData<String>()

    fun changePassword(currentPassword: String, newPassword: String) {
        viewModelScope.launch {
            com.pelnerix.footpath.authflow.changePassword(this@ChangePasswordViewModel, currentPassword, newPassword)
        }
    }
}
