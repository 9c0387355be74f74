/*
 * Handles a tap on the beta preference by opening an email app with a prefilled beta-tester
 * application. It builds one device string from the model, OS release, user id and Elite tier.
 * That string goes into both a plain-text body and an HTML body, and both are sent on a single
 * ACTION_SEND intent started from the owning SettingsFragment.
 */
package com.pelnerix.footpath.settings

import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.preference.Preference
import com.pelnerix.footpath.R
import com.pelnerix.footpath.analytics.Analytics
import com.pelnerix.footpath.auth.AuthManager
import com.pelnerix.footpath.store.PurchaseManager

internal class BetaClickListener internal constructor(private val fragment: SettingsFragment) :
    Preference.OnPreferenceClickListener {
    override fun onPreferenceClick(preference: Preference): Boolean {
        Analytics.logButtonPressed("settings", "beta")
        val context: Context = fragment.requireContext()
        val manufacturer: String = Build.MANUFACTURER
        var model: String = Build.MODEL
        // contains is case-sensitive; with manufacturer "Maker" and model "M1" the result is
        // "Maker M1", while a model of "Maker M1" is left unchanged so the name is not doubled.
        if (!model.contains(manufacturer)) {
            model = "$manufacturer $model"
        }
        val version: String = Build.VERSION.RELEASE
        // Both singletons must be set up before the click, otherwise IllegalStateException is
        // thrown and no email opens.
        val userId =
            (AuthManager.instance
                ?: throw IllegalStateException("AuthManager must be initialized")).userId
        val eliteTier =
            (PurchaseManager.instance
                ?: throw IllegalStateException("PurchaseManager must be initialized")).eliteTier
        // trimIndent strips the shared indentation but keeps blank lines; with a null user id and
        // tier ordinal 2 the device string reads "Maker M1-14-0-2".
        val plainTextBody = """
                Hi,
                
                
                I'd like to apply to be a beta tester.
                
                
                Device information: $model-$version-${userId ?: "0"}-${eliteTier.ordinal}
                
                
                What are you currently using Footpath for?
                
                
                
                
                What improvements would you like to see?
                
            """.trimIndent()
        // The HTML version writes the tier through its string form rather than its ordinal.
        val htmlBody = """
                Hi,
                <br/>
                <br/>
                I'd like to apply to be a beta tester.
                <br/>
                <br/>
                Device information: $model-$version-${userId ?: "0"}-$eliteTier
                <br/>
                <br/>
                <b>What are you currently using Footpath for?</b>
                <br/><br/><br/>
                <b>What improvements would you like to see?</b>
                <br/>
            """.trimIndent()
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "message/rfc822"
        val address = context.getString(R.string.beta_email)
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(address))
        intent.putExtra(Intent.EXTRA_SUBJECT, "Beta tester application")
        intent.putExtra(Intent.EXTRA_TEXT, plainTextBody)
        intent.putExtra(Intent.EXTRA_HTML_TEXT, htmlBody)
        fragment.startActivity(intent)
        return true
    }
}
