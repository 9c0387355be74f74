/*
 * Shows an email-and-password login form, passes what was entered to LoginViewModel, and reacts to
 * its loading, success and errorMessage LiveData. The fragment is itself the TextWatcher on both
 * fields, so every edit reruns the check that sets whether the login button is enabled. The button
 * and the keyboard's done action on the password field both submit through submitLogin. On success
 * the host activity finishes with RESULT_OK, and on error a dialog shows the message.
 */
package com.pelnerix.footpath.authflow

import android.app.Activity
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import com.pelnerix.footpath.R
import com.pelnerix.footpath.analytics.Analytics
import com.pelnerix.footpath.ui.ErrorDialogFragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.pelnerix.footpath.utils.showSoftKeyboard

class LoginFragment : Fragment(), TextWatcher {

    /**
     * Scoped to this fragment by viewModels(), so the same instance and its LiveData outlive a
     * configuration change while the view is rebuilt.
     */
    private val viewModel: LoginViewModel by viewModels()

    /**
     * Each of these views is looked up again through requireView() on every access, so reading one
     * before onCreateView returns or after the view is destroyed throws IllegalStateException.
     */
    private val login_button: MaterialButton get() = requireView().findViewById(R.id.login_button)
    private val login_button_forgotPassword: MaterialButton get() = requireView().findViewById(R.id.login_button_forgotPassword)
    private val login_textfield_email: TextInputEditText get() = requireView().findViewById(R.id.login_textfield_email)
    private val login_textfield_password: TextInputEditText get() = requireView().findViewById(R.id.login_textfield_password)

    /**
     * Enabled only when both fields hold at least one non-whitespace character; e.g. email "a"
     * with password "  " leaves the button disabled.
     */
    private fun updateLoginButton() {
        val loginButton = login_button
        loginButton.isEnabled =
            (!login_textfield_email.text.isNullOrBlank()
                    && !login_textfield_password.text.isNullOrBlank())
    }

    companion object {

        /**
         * Lives in the companion so the click and editor-action lambdas share one submit path; it
         * reads the fragment's private fields, so that fragment must still have its view.
         */
        fun submitLogin(fragment: LoginFragment) {
            val email = fragment.login_textfield_email.text.toString()
            val password = fragment.login_textfield_password.text.toString()
            fragment.viewModel.login(email, password)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_login, container, false)
    }

    override fun onResume() {
        super.onResume()
        Analytics.logScreenView("login", "LoginFragment")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // A null value counts as loading too, because only an explicit false re-enables the
        // controls.
        viewModel.loading.observe(viewLifecycleOwner) {
            login_button.isEnabled = (it == false)
            login_textfield_email.isEnabled = (it == false)
            login_textfield_password.isEnabled = (it == false)
        }

        viewModel.success.observe(viewLifecycleOwner) {
            if (it) {
                activity?.setResult(Activity.RESULT_OK)
                activity?.finish()
                // Reset because LiveData replays its last value to a new observer, which would
                // otherwise handle the same success again.
                viewModel.success.value = false
            }
        }

        viewModel.errorMessage.observe(viewLifecycleOwner) {
            if (it != null) {
                val dialog = ErrorDialogFragment()
                val args = Bundle()
                args.putString("message", it)
                dialog.arguments = args
                dialog.show(parentFragmentManager, "error_dialog")
                // Cleared so a later observer, e.g. after the view is recreated, does not get the
                // same message and open a second dialog.
                viewModel.errorMessage.value = null
            }
        }

        // Register TextWatchers
        login_textfield_email.addTextChangedListener(this)
        login_textfield_password.addTextChangedListener(this)

        // Register submit actions
        login_textfield_password.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // Returning true marks the done action as handled; any other action returns false
                // and keeps its default behaviour.
                submitLogin(this)
                true
            } else {
                false
            }
        }
        login_button.setOnClickListener {
            Analytics.logButtonPressed("login", "login")
            submitLogin(this)
        }
        login_button_forgotPassword.setOnClickListener {
            Analytics.logButtonPressed("login", "forgot-password")
            // Sends the email text as currently typed, which may be empty.
            findNavController().navigate(
                LoginToForgotPasswordAction(
                    login_textfield_email.text.toString()
                )
            )
        }

        login_textfield_email.showSoftKeyboard()
        // Sets the first button state from the current field contents; after this the watcher
        // keeps it up to date.
        updateLoginButton()
    }

    /**
     * Either field can trigger this, and the check reads both, so it does not matter which one
     * changed.
     */
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        updateLoginButton()
    }

    /**
     * Required by TextWatcher but left empty; all the work is in onTextChanged.
     */
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun afterTextChanged(s: Editable?) {
    }


}
