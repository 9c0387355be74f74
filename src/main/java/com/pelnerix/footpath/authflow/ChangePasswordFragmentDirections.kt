package com.pelnerix.footpath.authflow

import androidx.navigation.NavDirections

class ChangePasswordFragmentDirections private constructor() {
    companion object {
        // The email is passed on to prefill the forgot-password field.
        fun actionChangePasswordFragmentToForgotPasswordFragment(email: String?): NavDirections =
            ChangePasswordToResetPasswordAction(email)
    }
}
