/*
 * Shows release notes HTML in a full-height dialog and records in default shared preferences which
 * app version's notes were last seen. checkReleaseNotes compares the stored version with the
 * current one, with anything after "-" dropped from each. If the tutorial is not complete, it only
 * marks the version as seen; otherwise it fetches notes from FootpathApiRepository covering the
 * span from the last seen version to the current one. showReleaseNotes must set html before the
 * dialog is added, because onViewCreated loads it straight into the WebView. Dismissing the dialog
 * records the version and re-runs the parent fragment's onResume.
 */
package com.pelnerix.footpath.releasenotes

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.preference.PreferenceManager
import com.pelnerix.footpath.R
import com.pelnerix.footpath.analytics.Analytics
import com.pelnerix.footpath.api.FootpathApiRepository
import com.pelnerix.footpath.onboarding.TutorialPrefs
import timber.log.Timber

class ReleaseNotesFragment : DialogFragment() {
    lateinit var html: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.ThemeOverlay_MyTheme_DialogWhenLarge)
        // Keeps this instance across configuration changes. html is set in showReleaseNotes
        // and written to the saved state, so a recreated fragment reads it back here.
        retainInstance = true
        // Reads back the value written by onSaveInstanceState; with no saved state, html keeps
        // whatever showReleaseNotes assigned before the transaction.
        savedInstanceState?.getString("html")?.let { html = it }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The isInitialized check keeps the save from touching an unset lateinit, which would
        // throw UninitializedPropertyAccessException.
        if (::html.isInitialized) outState.putString("html", html)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_release_notes, container, false)

    override fun onResume() {
        super.onResume()
        Analytics.logScreenView("release-notes", "ReleaseNotesFragment")
    }

    override fun onStart() {
        super.onStart()
        // Set in onStart because the dialog window exists by then. Tablets get the capped width
        // from the dimension resource, other devices fill the screen width, and height always
        // matches the parent.
        val width =
            if (resources.getBoolean(R.bool.is_tablet)) resources.getDimensionPixelSize(R.dimen.max_large_dialog_width) else ViewGroup.LayoutParams.MATCH_PARENT

        dialog?.window?.setLayout(width, ViewGroup.LayoutParams.MATCH_PARENT)
        dialog?.window?.setWindowAnimations(R.style.Animation_MyTheme_BottomSheet_Modal)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<Toolbar>(R.id.release_notes_toolbar).title = getString(R.string.release_notes_title)
        requireView().findViewById<Button>(R.id.release_notes_done_button).text = getString(R.string.button_dismiss)
        requireView().findViewById<Button>(R.id.release_notes_done_button).setOnClickListener {
            dismiss()
        }
        requireView().findViewById<WebView>(R.id.release_notes_webview).webViewClient =
            ReleaseNotesWebViewClient()
        requireView().findViewById<WebView>(R.id.release_notes_webview)
            .loadDataWithBaseURL(null, html, "text/html; charset=utf-8", "UTF-8", null)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)

        // Every dismissal path, whether the Done button or back, stores the current version, so
        // checkReleaseNotes skips these notes until the version changes.
        markReleaseNotesViewed(requireContext())
        // Let the parent fragment run its resume logic again
        parentFragment?.also {
            it.onResume()
        }
    }

    companion object {
        private suspend fun showReleaseNotes(
            lastViewedVersion: String?,
            fragmentManager: FragmentManager,
            context: Context
        ) {
            val appVersion = stripVersionSuffix("2.0.2")
            // A null last-seen version becomes "0.0", which asks for notes from the earliest
            // version up to appVersion.
            val releaseNotes = FootpathApiRepository.getInstance()
                .getReleaseNotes(lastViewedVersion ?: "0.0", appVersion)

            // A 204 error code means there is no content. The version is recorded so later checks
            // do not ask the server again.
            if (releaseNotes.error?.code == 204) {
                // No release notes for this version
                markReleaseNotesViewed(context)
                return
            }

            // If value or its string is null, nothing is shown and nothing is recorded, so the
            // next check tries again.
            releaseNotes.value?.string()?.also {
                if (it.isEmpty()) {
                    markReleaseNotesViewed(context)
                    return
                }

                // Committing after state is saved would throw IllegalStateException. Returning
                // without recording means the notes are offered on a later check.
                if (fragmentManager.isStateSaved) return

                val dialog = ReleaseNotesFragment().apply {
                    this.html = it
                }
                fragmentManager.beginTransaction().add(dialog, "release_notes").commit()
            }
        }


        /** Shows release notes for a new install */
        suspend fun showInitialReleaseNotes(fragmentManager: FragmentManager, context: Context) {
            showReleaseNotes("0.0", fragmentManager, context)
        }

        /** Checks for release notes and shows them if required */
        suspend fun checkReleaseNotes(fragmentManager: FragmentManager, context: Context) {
            val appVersion = stripVersionSuffix("2.0.2")
            val lastViewedVersion =
                PreferenceManager.getDefaultSharedPreferences(context)
                    .getString("fph_last_viewed_release_notes", null)
                    ?.let { return@let stripVersionSuffix(it) }

            // For example, a stored "2.0.2-beta" strips to "2.0.2", matches the current version,
            // and returns before any network call.
            if (appVersion == lastViewedVersion) return

            // Users who have not finished the tutorial get the version marked, so they are not
            // shown these notes later.
            if (TutorialPrefs(context).isTutorialComplete) {
                showReleaseNotes(lastViewedVersion, fragmentManager, context)
            } else {
                markReleaseNotesViewed(context)
            }
        }

        /** Marks the current version as viewed */
        fun markReleaseNotesViewed(context: Context) {
            // The stored value is already stripped, so checkReleaseNotes compares like with like.
            val appVersion = stripVersionSuffix("2.0.2")
            Timber.d("Marking release notes as viewed $appVersion")
            PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putString("fph_last_viewed_release_notes", appVersion)
                .apply()
        }

        // Removes suffixes like -dev, -beta, etc.
        fun stripVersionSuffix(version: String) = version.split("-").first()
    }
}
