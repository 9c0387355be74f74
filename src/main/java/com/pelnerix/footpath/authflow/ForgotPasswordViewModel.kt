/*
 * Holds the forgot-password screen's loading, success and error LiveData; resetPassword launches
 * the top-level resetPassword in viewModelScope, so the request ends with the view model.
 */
package com.pelnerix.footpath.authflow

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

class ForgotPasswordViewModel(application: Application) : AndroidViewModel(application) {
    val loading = MutableLiveData<Boolean>()
    val success = MutableLiveData<Boolean>()
    val errorMessage = MutableLiveData<String>()

    fun resetPassword(email: String) {
        viewModelScope.launch {
            com.pelnerix.footpath.authflow.resetPassword(this@ForgotPasswordViewModel, email)
        }
    }
}
