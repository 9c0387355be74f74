/*
 * Hosts the login and signup screens in a navigation host under a toolbar that shows a close icon.
 * onCreate switches from signup to login when the launching intent carries the boolean extra
 * "login" set to true. onSupportNavigateUp goes up one screen, or finishes the activity with
 * RESULT_CANCELED when the host's back stack is empty.
 */
package com.pelnerix.footpath.authflow

import android.app.Activity
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.NavOptions
import androidx.navigation.findNavController
import androidx.navigation.ui.setupActionBarWithNavController
import com.pelnerix.footpath.R
import com.pelnerix.footpath.api.forcePortraitOnSmallerScreens

/** Activity that can display a login or a signup fragment. */
class AuthActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_auth)
        setSupportActionBar(findViewById(R.id.auth_toolbar))

        forcePortraitOnSmallerScreens()

        val navController = findNavController(R.id.auth_nav_host)
        setupActionBarWithNavController(navController)

        // A missing "login" extra defaults to false, so signup stays shown unless the extra is
        // present and true while signUpFragment is current.
        val isSignUpFragmentCurrent = navController.currentDestination?.id == R.id.signUpFragment
        val showLoginInsteadOfSignup = intent.getBooleanExtra("login", false)
        if (isSignUpFragmentCurrent && showLoginInsteadOfSignup) {
            // Clear signup fragment from the stack and start the login flow.
            val options = NavOptions.Builder().setPopUpTo(R.id.signUpFragment, true).build()
            // popUpTo signUpFragment inclusive removes signup from the stack, so going up from
            // login does not return to it.
            navController.navigate(
                R.id.action_signUpFragment_to_loginFragment,
                null,
                options,
            )
        }

        // Set after setupActionBarWithNavController so the close icon replaces the up indicator it
        // installed.
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_round_close)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onSupportNavigateUp(): Boolean {
        val fragment = supportFragmentManager.fragments
            .first() // Returns 'NavHostFragment'

        // An empty child back stack means the first screen is showing, so up closes the activity
        // and returns false instead of navigating.
        return when (fragment.childFragmentManager.backStackEntryCount) {
            0 -> {
                // Don't pop back stack, instead close the activity.
                setResult(Activity.RESULT_CANCELED)
                finish()
                false
            }
            else -> {
                val navController = findNavController(R.id.auth_nav_host)
                val result = navController.navigateUp()

                if (result) {
                    // Reset back to close icon for next transition.
                    supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_round_close)
                    supportActionBar?.setDisplayHomeAsUpEnabled(true)
                }

                result
            }
        }
    }
}
