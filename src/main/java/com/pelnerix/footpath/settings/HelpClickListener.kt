/*
 * Routes taps on the support-email and tutorial preferences by the action code given at
 * construction: 0 logs and opens the support email intent, while 1 logs, resets tutorial state and
 * starts OnboardingActivity.
 */
package com.pelnerix.footpath.settings

import android.content.Intent
import androidx.preference.Preference
import com.pelnerix.footpath.analytics.Analytics
import com.pelnerix.footpath.onboarding.OnboardingActivity
import com.pelnerix.footpath.onboarding.TutorialPrefs
import com.pelnerix.footpath.utils.supportEmailIntent

class HelpClickListener(
    private val action: Int,
    private val fragment: SettingsFragment
) : Preference.OnPreferenceClickListener {
    override fun onPreferenceClick(preference: Preference): Boolean {
        when (action) {
            0 -> {
                Analytics.logButtonPressed("settings", "support")
                fragment.startActivity(supportEmailIntent(fragment.requireContext()))
            }
            1 -> {
                Analytics.logButtonPressed("settings", "tutorial")
                // The reset runs before the launch so the onboarding screen opens with cleared
                // tutorial state.
                TutorialPrefs(fragment.requireContext()).resetTutorial()
                fragment.startActivity(Intent(fragment.requireContext(), OnboardingActivity::class.java))
            }
            else -> throw NullPointerException()
        }
        return true
    }
}
