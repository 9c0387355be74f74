/*
 * Shows the release notes from the settings screen behind a progress curtain, which is made
 * visible before the coroutine starts and hidden after showInitialReleaseNotes returns.
 */
package com.pelnerix.footpath.settings

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import androidx.preference.Preference
import com.pelnerix.footpath.R
import com.pelnerix.footpath.releasenotes.ReleaseNotesFragment
import kotlinx.coroutines.launch

internal class ReleaseNotesClickListener internal constructor(
    private val fragment: SettingsFragment
) : Preference.OnPreferenceClickListener {
    override fun onPreferenceClick(preference: Preference): Boolean {
        // Safe calls skip the curtain when the fragment has no activity or the layout lacks the
        // view.
        fragment.activity?.findViewById<ConstraintLayout>(R.id.activity_progress_curtain)
            ?.visibility = View.VISIBLE
        fragment.lifecycleScope.launch {
            ReleaseNotesFragment.showInitialReleaseNotes(
                fragment.childFragmentManager,
                fragment.requireContext()
            )
            fragment.activity?.findViewById<ConstraintLayout>(R.id.activity_progress_curtain)
                ?.visibility = View.GONE
        }
        // Returning false tells the preference framework the click was not handled.
        return false
    }
}
