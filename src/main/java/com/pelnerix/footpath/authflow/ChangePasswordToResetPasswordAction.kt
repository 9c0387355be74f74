/*
 * Navigation directions from the change-password screen to the reset-password screen, carrying the
 * email, which may be null, under the bundle key "email".
 */
package com.pelnerix.footpath.authflow

import android.os.Bundle
import androidx.navigation.NavDirections
import com.pelnerix.footpath.R

data class ChangePasswordToResetPasswordAction(
    private val email: String?
) : NavDirections {
    /**
     * Builds a new Bundle on every read.
     */
    override val arguments: Bundle get() {
        val result = Bundle()
        result.putString("email", this.email)
        return result
    }

    override val actionId: Int get() = R.id.action_changePasswordFragment_to_resetPasswordFragment

    override fun toString(): String = "ActionChangePasswordFragmentToResetPasswordFragment(email=$email)"
}
