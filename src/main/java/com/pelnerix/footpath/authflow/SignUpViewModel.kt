package com.pelnerix.footpath.authflow

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

/**
 * State observed during sign-up. success is true when register returned no error.
 */
class SignUpViewModel(application: Application) : AndroidViewModel(application) {
    val loading = MutableLiveData<Boolean>()
    val success = MutableLiveData<Boolean>()
    val errorMessage = MutableLiveData<String>()
}
