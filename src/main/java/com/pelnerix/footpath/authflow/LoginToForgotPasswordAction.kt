/*
 * Navigation directions from the log-in screen to the forgot-password screen; the nullable email
 * goes under key "email", the key ForgotPasswordArgs.fromBundle requires.
 */
package com.pelnerix.footpath.authflow

import android.os.Bundle
import androidx.navigation.NavDirections
import com.pelnerix.footpath.R

data class LoginToForgotPasswordAction(
    private val email: String?
) : NavDirections {
    override val arguments: Bundle get() {
        val result = Bundle()
        result.putString("email", this.email)
        return result
    }

    override val actionId: Int get() = R.id.action_loginFragment_to_forgotPasswordFragment

    override fun toString(): String = "ActionLoginFragmentToForgotPasswordFragment(email=$email)"
}
