package com.pelnerix.footpath.authflow

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

/**
 * All three hold null until the first password change sets them.
 */
class ChangePasswordViewModel(application: Application) : AndroidViewModel(application) {
    val loading = MutableLiveData<Boolean>()
    val success = MutableLiveData<Boolean>()
    val errorMessage = MutableLiveData<String>()
}
