/*
 * Shows and edits the signed-in user's first name, last name and email, and passes edits to
 * AccountSettingsViewModel to save. onViewCreated wires everything up: it observes the view
 * model's loading, success and errorMessage LiveData, registers the fragment as the TextWatcher of
 * the three fields, and attaches a ClickHandler to each button. It then launches loadLatest and
 * prefills the fields from AuthManager. Field values are never cached and are read back from the
 * view by id each time, so every helper needs the view to exist. Results come back only through
 * the observers, which reset success and errorMessage after showing a dialog.
 */
package com.pelnerix.footpath.authflow

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.pelnerix.footpath.R
import com.pelnerix.footpath.analytics.Analytics
import com.pelnerix.footpath.auth.AuthManager
import com.pelnerix.footpath.ui.ErrorDialogFragment
import com.pelnerix.footpath.utils.hideKeyboard
import kotlinx.coroutines.launch

/** A fragment that handles user account settings. */
class AccountSettingsFragment : Fragment(), TextWatcher {
    /**
     * viewModels() scopes one instance to this fragment, so StateObserver and saveSettings reach
     * the same view model through fragment.viewModel.
     */
    private val viewModel: AccountSettingsViewModel by viewModels()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return inflater.inflate(R.layout.fragment_account_settings, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onPause() {
        super.onPause()

        view?.hideKeyboard()
    }

    override fun onResume() {
        super.onResume()
        // Logged on every resume rather than once at creation, so each return to this screen
        // counts as a view.
        Analytics.logScreenView("account-settings", javaClass.simpleName)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Both Boolean LiveData share one observer class, and the constructor flag picks which
        // branch of onChanged runs.
        viewModel.loading.observe(
            viewLifecycleOwner,
            StateObserver(loading = true, this)
        )
        viewModel.success.observe(
            viewLifecycleOwner,
            StateObserver(loading = false, this)
        )

        // Observing with viewLifecycleOwner ties these observers to the current view, so a
        // re-created view registers fresh ones.
        viewModel.errorMessage.observe(
            viewLifecycleOwner,
            object : Observer<String?> {
                override fun onChanged(value: String?) {
                    // Null means no pending error. Setting the value back to null after the dialog
                    // is shown re-enters this observer with null, which does nothing. It also
                    // keeps the same message from reopening the dialog when a new view observes
                    // and receives the last value again.
                    if (value != null) {
                        childFragmentManager.also {
                            val dialog = ErrorDialogFragment()
                            val args = Bundle()
                            // The dialog receives the text through its arguments under the key
                            // "message".
                            args.putString("message", value)
                            dialog.arguments = args
                            dialog.show(it, "error_dialog")
                        }

                        // Reset error message.
                        viewModel.errorMessage.value = null
                    }
                }
            }
        )

        // Because the fragment itself is the listener, an edit in any of the three fields re-runs
        // updateSaveButton through onTextChanged.
        requireView().findViewById<TextInputEditText>(R.id.account_settings_textfield_first_name)
            .addTextChangedListener(this)
        requireView().findViewById<TextInputEditText>(R.id.account_settings_textfield_last_name)
            .addTextChangedListener(this)
        requireView().findViewById<TextInputEditText>(R.id.account_settings_textfield_email)
            .addTextChangedListener(this)

        requireView().findViewById<MaterialButton>(R.id.account_settings_button_save)
            .setOnClickListener(ClickHandler(ClickHandler.ID_SAVE, this))
        requireView().findViewById<MaterialButton>(R.id.account_settings_button_change_password)
            .setOnClickListener(ClickHandler(ClickHandler.ID_CHANGE_PASSWORD, this))

        // The coroutine is cancelled with the view, and the lines after launch do not wait for
        // loadLatest to finish.
        viewLifecycleOwner.lifecycleScope.launch {
            loadLatest()
        }
        // setText in prefillFields also fires onTextChanged, and the explicit updateSaveButton
        // call afterwards sets the button state even when no text changed.
        prefillFields()
        updateSaveButton()
    }

    /**
     * Only this callback acts, and the other two TextWatcher methods are empty.
     */
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        updateSaveButton()
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun afterTextChanged(s: Editable?) {
    }

    // Enables the save button only when no field is blank
    private fun updateSaveButton() {
        val saveButton = requireView().findViewById<MaterialButton>(
            R.id.account_settings_button_save
        )
        val firstName = requireView().findViewById<TextInputEditText>(
            R.id.account_settings_textfield_first_name
        ).text
        val lastName = requireView().findViewById<TextInputEditText>(
            R.id.account_settings_textfield_last_name
        ).text
        val email = requireView().findViewById<TextInputEditText>(
            R.id.account_settings_textfield_email
        ).text
        // isNullOrBlank counts whitespace as blank. For example, first "Ada", last "  " and a
        // filled email leave the button disabled.
        saveButton.isEnabled =
            !(firstName.isNullOrBlank() || lastName.isNullOrBlank() || email.isNullOrBlank())
    }

    // Fill out fields with attributes from the Authmanager.
    // Don't overwrite the name fields if they have already been filled.
    internal fun prefillFields() {
        // Name fields keep any text they already hold, for example text restored after
        // re-creation, while the email field is always overwritten.
        val firstNameEmpty = requireView().findViewById<TextInputEditText>(R.id.account_settings_textfield_first_name).text.isNullOrBlank()
        if (firstNameEmpty) {
            requireView().findViewById<TextInputEditText>(R.id.account_settings_textfield_first_name).setText(
                AuthManager.getInstance().let {
                    // If getInstance returns null, checkNotNull throws IllegalStateException with
                    // this message.
                    checkNotNull(it) { "AuthManager must be initialized" }
                    it.firstName
                }
            )
        }

        val lastNameEmpty = requireView().findViewById<TextInputEditText>(R.id.account_settings_textfield_last_name).text.isNullOrBlank()
        if (lastNameEmpty) {
            requireView().findViewById<TextInputEditText>(R.id.account_settings_textfield_last_name).setText(
                AuthManager.getInstance().let {
                    checkNotNull(it) { "AuthManager must be initialized" }
                    it.lastName
                }
            )
        }

        requireView().findViewById<TextInputEditText>(R.id.account_settings_textfield_email).setText(
            AuthManager.getInstance().let {
                checkNotNull(it) { "AuthManager must be initialized" }
                it.email
            }
        )
    }

    /** Click handler for UI elements. */
    private class ClickHandler(val id: Int, val fragment: AccountSettingsFragment) :
        View.OnClickListener {
        /**
         * The id given at construction picks the action: ID_SAVE logs and goes through
         * saveSettings, and ID_CHANGE_PASSWORD logs and navigates by the generated directions.
         */
        override fun onClick(v: View?) {
            when (id) {
                ID_SAVE -> {
                    Analytics.logButtonPressed("account-settings", "save")
                    saveSettings(fragment)
                }
                ID_CHANGE_PASSWORD -> {
                    Analytics.logButtonPressed("account-settings", "change-password")
                    fragment.findNavController().navigate(
                        AccountSettingsFragmentDirections.actionAccountSettingsFragmentToChangePasswordFragment()
                    )
                }
                else -> TODO()
            }
        }

        companion object {
            const val ID_SAVE = 0
            const val ID_CHANGE_PASSWORD = 1
        }
    }

    /** Handles UI updates whenever observed state changes. */
    private class StateObserver(loading: Boolean, fragment: AccountSettingsFragment) :
        Observer<Boolean> {
        /**
         * The Boolean is turned once into LOADING_ID or SUCCESS_ID and is not kept.
         */
        val id: Int = if (loading) LOADING_ID else SUCCESS_ID
        val fragment: AccountSettingsFragment = fragment

        override fun onChanged(value: Boolean) {
            when (id) {
                LOADING_ID -> {
                    // Enable/disable UI elements based on whether we are currently loading.
                    val loading = value == false

                    // The local named loading is the inverse of the value. While the view model
                    // reports true, all five controls are disabled, and on false they are enabled
                    // again.
                    fragment.requireView()
                        .findViewById<MaterialButton>(R.id.account_settings_button_save).isEnabled =
                        loading
                    fragment.requireView()
                        .findViewById<MaterialButton>(R.id.account_settings_button_change_password).isEnabled =
                        loading
                    fragment.requireView()
                        .findViewById<TextInputEditText>(R.id.account_settings_textfield_first_name).isEnabled =
                        loading
                    fragment.requireView()
                        .findViewById<TextInputEditText>(R.id.account_settings_textfield_last_name).isEnabled =
                        loading
                    fragment.requireView()
                        .findViewById<TextInputEditText>(R.id.account_settings_textfield_email).isEnabled =
                        loading
                }
                SUCCESS_ID -> {
                    // Only true shows the dialog. Setting success back to false re-triggers this
                    // observer with false, which does nothing, so the dialog shows once per
                    // success.
                    if (value == true) {
                        // Display success dialog.
                        MaterialAlertDialogBuilder(fragment.requireContext())
                            .setTitle(R.string.success)
                            .setMessage(R.string.account_settings_success_message)
                            .setPositiveButton(
                                R.string.button_dismiss
                            ) { _, _ -> }
                            .show()
                        fragment.viewModel.success.value = false
                    }
                }
                else -> TODO()
            }
        }

        companion object {
            private const val LOADING_ID = 0
            private const val SUCCESS_ID = 1
        }
    }

    companion object {
        @JvmStatic
        private fun saveSettings(fragment: AccountSettingsFragment) {
            val email =
                fragment.requireView().findViewById<TextInputEditText>(R.id.account_settings_textfield_email).text

            val firstName =
                fragment.requireView().findViewById<TextInputEditText>(R.id.account_settings_textfield_first_name).text
            val lastName =
                fragment.requireView().findViewById<TextInputEditText>(R.id.account_settings_textfield_last_name).text

            fragment.viewModel.updateProfile(
                firstName.toString(), lastName.toString(), email.toString()
            )
        }
    }
}
