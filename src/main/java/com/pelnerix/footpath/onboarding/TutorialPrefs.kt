/*
 * Persists tutorial progress as booleans in the app's default SharedPreferences. Each property
 * reads its own key on every access, getting false when the key is absent, and writes through
 * apply, which updates memory at once and saves to disk in the background. resetTutorial sets
 * these flags and two more keys back to false.
 */
package com.pelnerix.footpath.onboarding

import android.content.Context
import androidx.preference.PreferenceManager

class TutorialPrefs(private val context: Context) {
    var isTutorialComplete: Boolean
        get() {
            val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
            // No value is cached, so a write through any TutorialPrefs instance is seen by the
            // next read.
            return sharedPref.getBoolean("fph_tutorial_complete", false)
        }
        set(isComplete) {
            val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = sharedPref.edit()
            editor.putBoolean("fph_tutorial_complete", isComplete)
            editor.apply()
        }

    var isMagnetTapped: Boolean
        get() {
            val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
            return sharedPref.getBoolean("fph_tutorial_tapped_magnet", false)
        }
        set(isTapped) {
            val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = sharedPref.edit()
            editor.putBoolean("fph_tutorial_tapped_magnet", isTapped)
            editor.apply()
        }

    var isSaveRouteTapped: Boolean
        get() {
            val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
            return sharedPref.getBoolean("fph_tutorial_tapped_save_route", false)
        }
        set(isTapped) {
            val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = sharedPref.edit()
            editor.putBoolean("fph_tutorial_tapped_save_route", isTapped)
            editor.apply()
        }

    var isTraceTapped: Boolean
        get() {
            val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
            return sharedPref.getBoolean("fph_tutorial_tapped_trace", false)
        }
        set(isTapped) {
            val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = sharedPref.edit()
            editor.putBoolean("fph_tutorial_tapped_trace", isTapped)
            editor.apply()
        }

    fun resetTutorial() {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = sharedPref.edit()
        // Written as false rather than removed; since every getter defaults to false, both read
        // the same.
        editor.putBoolean("fph_tutorial_complete", false)
        editor.apply()

        // The setters each issue their own apply, so the reset takes several separate writes
        // rather than one edit.
        isTraceTapped = false
        isMagnetTapped = false
        isSaveRouteTapped = false

        // These two keys have no property in this class but are cleared here as well.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putBoolean("fph_tutorial_tapped_share_route", false)
            .apply()

        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putBoolean("fph_tutorial_zoomed_snap", false)
            .apply()
    }
}
