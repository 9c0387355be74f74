/*
 * Provides the argument-free navigation action from account settings to the change-password screen
 * as NavDirections for a NavController.
 */
package com.pelnerix.footpath.authflow

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.pelnerix.footpath.R

class AccountSettingsFragmentDirections private constructor() {
    companion object {
        fun actionAccountSettingsFragmentToChangePasswordFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_accountSettingsFragment_to_changePasswordFragment)
    }
}
