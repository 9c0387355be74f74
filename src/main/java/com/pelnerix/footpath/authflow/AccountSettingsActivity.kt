package com.pelnerix.footpath.authflow

import android.app.Activity
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.findNavController
import androidx.navigation.ui.setupActionBarWithNavController
import com.pelnerix.footpath.R
import com.pelnerix.footpath.api.forcePortraitOnSmallerScreens

/** Activity that hosts the account settings screens. */
class AccountSettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_settings)
        setSupportActionBar(findViewById(R.id.auth_toolbar))

        forcePortraitOnSmallerScreens()

        val navController = findNavController(R.id.auth_nav_host)
        setupActionBarWithNavController(navController)
        // setupActionBarWithNavController installs its own up indicator and hides it on the start
        // screen, so the close icon has to be set after it, each time the start screen shows.
        navController.addOnDestinationChangedListener { controller, destination, _ ->
            if (destination.id == controller.graph.startDestinationId) {
                supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_round_close)
                supportActionBar?.setDisplayHomeAsUpEnabled(true)
            }
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        val fragment = supportFragmentManager.fragments
            .first() // Returns 'NavHostFragment'

        // A count of zero means the start destination is showing, so up closes the activity
        // instead of navigating.
        return when (fragment.childFragmentManager.backStackEntryCount) {
            0 -> {
                // Don't pop back stack, instead close the activity.
                setResult(Activity.RESULT_CANCELED)
                finish()
                // False reports that no up navigation happened inside the nav graph.
                false
            }
            else -> {
                val navController = findNavController(R.id.auth_nav_host)
                val result = navController.navigateUp()

                // The nav listener swaps the indicator on each destination change, so the close
                // icon is restored only after a successful navigateUp.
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
