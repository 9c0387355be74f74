/*
 * Builds the main settings screen from preference_main and wires each preference to a click
 * listener, passing an integer action code plus this fragment to the shared listener classes.
 * configureSettings runs on creation and again on every onResume, so visibility that depends on
 * login and purchase state is recomputed whenever the screen returns. The account rows are split
 * into configureAccountSettings so that logout can refresh just them. The companion holds the
 * navigation action codes and rateApp, which other listeners call with this fragment; the only
 * per-instance state is ratingPromptShown, read and set by rateApp.
 */
package com.pelnerix.footpath.settings

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import com.pelnerix.footpath.R
import com.pelnerix.footpath.analytics.Analytics
import com.pelnerix.footpath.auth.AuthManager
import com.pelnerix.footpath.authflow.AccountSettingsActivity
import com.pelnerix.footpath.authflow.AuthActivity
import com.pelnerix.footpath.review.ReviewPrompt
import com.pelnerix.footpath.store.PurchaseManager
import com.pelnerix.footpath.utils.DistanceUnit
import kotlinx.coroutines.launch

class SettingsFragment : PreferenceFragmentCompat() {
    /**
     * Set by rateApp after the first review prompt; it is a plain field, so a recreated fragment
     * starts at false again.
     */
    private var ratingPromptShown = false
    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // The XML must be loaded first, because configureSettings looks up each preference by key
        // and the safe calls quietly skip any key the XML lacks.
        setPreferencesFromResource(R.xml.preference_main, rootKey)
        configureSettings()
    }

    private fun configureSettings() {
        configureAccountSettings()
        val syncPreferenceCategory = findPreference<PreferenceCategory?>("sync_category")
        // The sync category is always hidden, though its sync and force_sync rows still get
        // listeners.
        syncPreferenceCategory?.isVisible = false
        val syncPreference = findPreference<Preference?>("sync")
        val forceSyncPreference = findPreference<Preference?>("force_sync")
        syncPreference?.onPreferenceClickListener = SyncPreferenceClickListener(0, this)
        forceSyncPreference?.onPreferenceClickListener =
            SyncPreferenceClickListener(1, this)
        val manageElitePreference = findPreference<Preference?>("manage_elite")
        val learnMorePreference = findPreference<Preference?>("learn_more_elite")
        // Throws if PurchaseManager was never initialized, which stops the whole screen from being
        // configured.
        val purchaseManager =
            PurchaseManager.instance ?: throw IllegalStateException("PurchaseManager must be initialized")
        val hasProSku = purchaseManager.hasProSku()
        // Exactly one of the two Elite rows is shown: owners of the pro SKU see manage_elite, and
        // everyone else sees learn_more_elite.
        manageElitePreference?.isVisible = hasProSku
        learnMorePreference?.isVisible = !hasProSku
        manageElitePreference?.onPreferenceClickListener =
            ManageEliteClickListener(0, this)
        learnMorePreference?.onPreferenceClickListener =
            ManageEliteClickListener(1, this)
        val nautical = DistanceUnit.NAUTICAL
        val metric = DistanceUnit.METRIC
        val imperial = DistanceUnit.IMPERIAL
        val unitPref = findPreference<ListPreference?>("fph_units")
        // The stored fph_units string is pushed into the list, falling back to "system" when
        // nothing has been saved.
        unitPref?.value = PreferenceManager.getDefaultSharedPreferences(requireContext()).getString("fph_units", "system")
        // entries and entryValues pair up by index: label 0 comes from getLabelResId(null) and
        // matches the "system" value, then imperial, metric and nautical follow in the same order
        // in both arrays.
        unitPref?.entries = arrayOf(
            getString(DistanceUnit.getLabelResId(null)),
            getString(DistanceUnit.getLabelResId(imperial)),
            getString(DistanceUnit.getLabelResId(metric)),
            getString(DistanceUnit.getLabelResId(nautical))
        )
        unitPref?.entryValues = arrayOf("system", imperial.value, metric.value, nautical.value)
        // The summary shows the label of whichever entry is currently selected.
        unitPref?.summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
        val systemTtsPref = findPreference<Preference?>("system_tts")
        systemTtsPref?.onPreferenceClickListener = SettingsIntentClickListener(0, this)
        val importGpxPref = findPreference<Preference?>("import_gpx")
        importGpxPref?.onPreferenceClickListener = SettingsIntentClickListener(1, this)
        val emailPref = findPreference<Preference?>("email")
        emailPref?.onPreferenceClickListener = HelpClickListener(0, this)
        val tutorialPref = findPreference<Preference?>("tutorial")
        tutorialPref?.onPreferenceClickListener = HelpClickListener(1, this)
        val userGuidePref = findPreference<Preference?>("user_guide")
        userGuidePref?.onPreferenceClickListener = HelpLinkClickListener.userGuide
        val websitePref = findPreference<Preference?>("website")
        websitePref?.onPreferenceClickListener = HelpLinkClickListener.website
        val releaseNotesPref = findPreference<Preference?>("release_notes")
        releaseNotesPref?.onPreferenceClickListener = ReleaseNotesClickListener(this)
        val facebookPref = findPreference<Preference?>("facebook")
        facebookPref?.onPreferenceClickListener = SocialLinkClickListener.facebook
        val instagramPref = findPreference<Preference?>("instagram")
        instagramPref?.onPreferenceClickListener = SocialLinkClickListener.instagram
        val twitterPref = findPreference<Preference?>("twitter")
        twitterPref?.onPreferenceClickListener = SocialLinkClickListener.twitter
        val sharePref = findPreference<Preference?>("share")
        sharePref?.onPreferenceClickListener = ShareRateClickListener(0, this)
        val ratePref = findPreference<Preference?>("rate")
        ratePref?.onPreferenceClickListener = ShareRateClickListener(1, this)
        val betaPref = findPreference<Preference?>("beta")
        betaPref?.onPreferenceClickListener = BetaClickListener(this)
        val attributionPref = findPreference<Preference?>("attribution")
        attributionPref?.onPreferenceClickListener = LegalLinkClickListener.attribution
        // Attribution gets a listener but is hidden.
        attributionPref?.isVisible = false
        val privacyPolicyPref = findPreference<Preference?>("privacy_policy")
        privacyPolicyPref?.onPreferenceClickListener = LegalLinkClickListener.privacy
        val termsOfServicePref = findPreference<Preference?>("terms_of_service")
        termsOfServicePref?.onPreferenceClickListener = LegalLinkClickListener.terms
    }

    /**
     * Shows login and signup to unregistered users and shows account plus logout to registered
     * ones, with the account row summarised by the user's email; it is rerun after logout to flip
     * these rows.
     */
    private fun configureAccountSettings() {
        val authManager =
            AuthManager.instance ?: throw IllegalStateException("AuthManager must be initialized")
        val isRegistered = authManager.isRegisteredUser
        val loginPreference = findPreference<Preference?>("login")
        val signupPreference = findPreference<Preference?>("signup")
        val accountPreference = findPreference<Preference?>("account")
        val logoutPreference = findPreference<Preference?>("logout")
        loginPreference?.isVisible = !isRegistered
        signupPreference?.isVisible = !isRegistered
        accountPreference?.isVisible = isRegistered
        logoutPreference?.isVisible = isRegistered
        accountPreference?.summary = if (isRegistered) {
            (AuthManager.instance
                ?: throw IllegalStateException("AuthManager must be initialized")).email
        } else {
            null
        }
        loginPreference?.onPreferenceClickListener = NavigationClickListener(ACTION_LOGIN, this)
        signupPreference?.onPreferenceClickListener = NavigationClickListener(ACTION_REGISTER, this)
        accountPreference?.onPreferenceClickListener =
            NavigationClickListener(ACTION_MANAGE_ACCOUNT, this)
        // Logout runs in the view's lifecycle scope and the listener returns true at once; if the
        // view is destroyed first, the coroutine is cancelled and the refresh may not run.
        logoutPreference?.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            Analytics.logButtonPressed("settings", "logout")
            viewLifecycleOwner.lifecycleScope.launch {
                val manager = AuthManager.instance
                    ?: throw IllegalStateException("AuthManager must be initialized")
                manager.logout(false)
                // Recomputes the account rows from the updated isRegisteredUser value.
                refreshAccountSettings(this@SettingsFragment)
            }
            true
        }
    }

    override fun onResume() {
        super.onResume()
        // Only log the screen view while the parent view is visible or absent.
        if ((view?.parent as? View)?.let {
                it.visibility == View.VISIBLE
            } != false) {
            Analytics.logScreenView("settings", javaClass.simpleName)
        }
        // Rerunning the setup here picks up login or purchase changes made while the screen was
        // away, such as after returning from AuthActivity.
        configureSettings()
    }

    override fun onStop() {
        super.onStop()
    }

    /**
     * Starts the auth screens for the three ACTION_ codes; each intent uses
     * FLAG_ACTIVITY_CLEAR_TOP, so an instance of the target already in the task is brought forward
     * and the activities above it are cleared.
     */
    internal class NavigationClickListener(
        private val action: Int,
        private val fragment: SettingsFragment
    ) : Preference.OnPreferenceClickListener {
        override fun onPreferenceClick(preference: Preference): Boolean {
            when (action) {
                ACTION_LOGIN -> {
                    Analytics.logButtonPressed("settings", "login")
                    val intent = Intent(fragment.requireContext(), AuthActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    intent.putExtra("login", true) // Show login
                    fragment.startActivity(intent)
                }
                // Signup opens the same AuthActivity without the login extra.
                ACTION_REGISTER -> {
                    Analytics.logButtonPressed("settings", "signup")
                    val intent = Intent(fragment.requireContext(), AuthActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    fragment.startActivity(intent)
                }
                ACTION_MANAGE_ACCOUNT -> {
                    Analytics.logButtonPressed("settings", "account-settings")
                    val intent = Intent(fragment.requireContext(), AccountSettingsActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    fragment.startActivity(intent)
                }
                else -> throw NullPointerException()
            }
            return true
        }
    }

    companion object {
        /**
         * Action codes shared by the when in NavigationClickListener and the listener construction
         * in configureAccountSettings.
         */
        private const val ACTION_LOGIN = 0
        private const val ACTION_REGISTER = 1
        private const val ACTION_MANAGE_ACCOUNT = 2

        /**
         * Lets the logout coroutine reach the private account setup on the given fragment.
         */
        private fun refreshAccountSettings(fragment: SettingsFragment) {
            fragment.configureAccountSettings()
        }

        /**
         * The first call on a fragment instance shows the in-app review prompt and returns; later
         * calls open the store listing instead.
         */
        fun rateApp(fragment: SettingsFragment) {
            if (!fragment.ratingPromptShown) {
                val reviewPrompt =
                    ReviewPrompt.getInstance() ?: throw IllegalStateException("RatingsManager must be initialized")
                reviewPrompt.maybePromptForReview(fragment.requireActivity(), true)
                fragment.ratingPromptShown = true
                return
            }
            // The market: scheme needs a store app to handle it; without one,
            // ActivityNotFoundException sends the user to the web listing.
            val googlePlayUri = Uri.parse("market://details?id=com.pelnerix.footpath")
            val googlePlayIntent = Intent(Intent.ACTION_VIEW, googlePlayUri)
            try {
                fragment.startActivity(googlePlayIntent)
            } catch (e: ActivityNotFoundException) {
                val fallbackUri = Uri.parse("http://play.google.com/store/apps/details?id=com.pelnerix.footpath")
                val fallbackIntent = Intent(Intent.ACTION_VIEW, fallbackUri)
                fragment.startActivity(fallbackIntent)
            }
        }
    }
}
