/*
 * Handles the share and rate preferences by action code. Code 0 opens a system chooser for sharing
 * the app link as plain text. Code 1 logs the tap and hands off to SettingsFragment.rateApp, which
 * shows the review prompt on first use and opens the store listing after that.
 */
package com.pelnerix.footpath.settings

import android.content.Intent
import android.os.Bundle
import androidx.core.app.ShareCompat
import androidx.preference.Preference
import com.pelnerix.footpath.R
import com.pelnerix.footpath.analytics.Analytics
import com.pelnerix.footpath.utils.IntentBroadcastReceiver

class ShareRateClickListener(
    private val action: Int,
    private val fragment: SettingsFragment
) : Preference.OnPreferenceClickListener {
    override fun onPreferenceClick(preference: Preference): Boolean {
        when (action) {
            0 -> {
                Analytics.logButtonPressed("settings", "share-app")
                val activity = fragment.requireActivity()
                val shareIntent = ShareCompat.IntentBuilder.from(activity)
                    .setType("text/plain")
                    .setChooserTitle(R.string.share_app_chooser_title)
                    .setSubject(activity.getString(R.string.share_app_chooser_subject))
                    .setText(activity.getString(R.string.share_app_url))
                    .intent
                val chooserExtras = Bundle()
                chooserExtras.putString("footpath.share_type", "app")
                // The system fires the IntentSender passed to createChooser with the chosen
                // target, and the extras bundle labels that result as an app share under the
                // footpath.share_type key.
                val chooserIntent = Intent.createChooser(
                    shareIntent,
                    activity.getString(R.string.share_app_chooser_title),
                    IntentBroadcastReceiver.createResultSender(activity, chooserExtras)
                )
                fragment.startActivity(chooserIntent)
            }
            1 -> {
                Analytics.logButtonPressed("settings", "rate-app")
                SettingsFragment.rateApp(fragment)
            }
            else -> throw NullPointerException()
        }
        return true
    }
}
