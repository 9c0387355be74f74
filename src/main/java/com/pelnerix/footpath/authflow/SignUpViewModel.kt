/*
 * Holds sign-up screen state for the UI to observe and starts registration in viewModelScope, so a
 * pending request is cancelled when the view model is cleared.
 */
package com.pelnerix.footpath.authflow

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

class SignUpViewModel(application: Application) : AndroidViewModel(application) {
    val loading = MutableLiveData<Boolean>()
    val success = MutableLiveData<Boolean>()
    val errorMessage = MutableLiveData<String>()

    /**
     * Arguments are reordered here to match the parameter order of signUpCoroutine.
     */
    fun signUp(firstName: String, lastName: String, email: String, password: String) {
        viewModelScope.launch {
            // The email doubles as the user name.
            signUpCoroutine(email, email, password, firstName, lastName)
        }
    }
}
