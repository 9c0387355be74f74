/*
 * Holds login screen state as LiveData for the UI to observe; login starts the work in
 * viewModelScope, so it is cancelled when the view model is cleared.
 */
package com.pelnerix.footpath.authflow

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

class LoginViewModel(application: Application) : AndroidViewModel(application) {
    val loading = MutableLiveData<Boolean>()
    val success = MutableLiveData<Boolean>()
    val errorMessage = MutableLiveData<String>()

    fun login(email: String, password: String) {
        viewModelScope.launch {
            loginCoroutine(email, password)
        }
    }
}
