/*
 * Shows a sign-up form with first name, last name, email and password, and passes the four values
 * to SignUpViewModel. Every edit in any field reruns the check that enables the sign-up button
 * only when none of the four is blank. Submission starts from the button or from the done action
 * on the password field, and both go through submitSignUp. The loading state disables all inputs.
 * A success finishes the host activity with RESULT_OK and is then reset, while an error message
 * opens a dialog and is then cleared so replayed values are not acted on twice. A separate button
 * navigates to the login screen.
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

class SignUpFragment : Fragment(), TextWatcher {

    /**
     * One instance per fragment through viewModels(); its LiveData is observed with the view's
     * lifecycle owner, so observers are removed when the view is destroyed.
     */
    private val viewModel: SignUpViewModel by viewModels()

    /**
     * These getters call findViewById on each access rather than caching, so they are only usable
     * between onCreateView and the view's destruction.
     */
    private val signup_button: MaterialButton get() = requireView().findViewById(R.id.signup_button)
    private val signup_button_login: MaterialButton get() = requireView().findViewById(R.id.signup_button_login)
    private val signup_textfield_first_name: TextInputEditText get() = requireView().findViewById(R.id.signup_textfield_first_name)
    private val signup_textfield_last_name: TextInputEditText get() = requireView().findViewById(R.id.signup_textfield_last_name)
    private val signup_textfield_email: TextInputEditText get() = requireView().findViewById(R.id.signup_textfield_email)
    private val signup_textfield_password: TextInputEditText get() = requireView().findViewById(R.id.signup_textfield_password)

    companion object {
        // Reads the text of all four fields at submit time, even if the button state is stale, and
        // hands it to the view model unchanged with no trimming.
        fun submitSignUp(fragment: SignUpFragment) {
            val firstName = fragment.signup_textfield_first_name.text.toString()
            val lastName = fragment.signup_textfield_last_name.text.toString()
            val email = fragment.signup_textfield_email.text.toString()
            val password = fragment.signup_textfield_password.text.toString()
            fragment.viewModel.signUp(firstName, lastName, email, password)
        }
    }

    /**
     * All four fields must contain a non-blank character; e.g. filling in everything but the last
     * name keeps the button disabled.
     */
    private fun updateSignUpButton() {
        val signUpButton = signup_button
        signUpButton.isEnabled =
            (
                    !signup_textfield_first_name.text.isNullOrBlank()
                            && !signup_textfield_last_name.text.isNullOrBlank()
                            && !signup_textfield_email.text.isNullOrBlank()
                            && !signup_textfield_password.text.isNullOrBlank()
                    )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_sign_up, container, false)
    }

    override fun onResume() {
        super.onResume()
        Analytics.logScreenView("signup", "SignUpFragment")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The button and all four fields follow the loading value together; a null value leaves
        // them disabled like true does.
        viewModel.loading.observe(viewLifecycleOwner) {
            signup_button.isEnabled = (it == false)
            signup_textfield_first_name.isEnabled = (it == false)
            signup_textfield_last_name.isEnabled = (it == false)
            signup_textfield_email.isEnabled = (it == false)
            signup_textfield_password.isEnabled = (it == false)
        }

        viewModel.success.observe(viewLifecycleOwner) {
            if (it) {
                activity?.setResult(Activity.RESULT_OK)
                activity?.finish()
                // Set back to false once handled, so a replay of the last value to a new observer
                // does not finish the activity a second time.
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
                // Reset to null after the dialog is shown; the non-null check above skips that
                // reset value.
                viewModel.errorMessage.value = null
            }
        }

        // One watcher for all four fields, since the enable check reads every field whatever
        // changed.
        signup_textfield_first_name.addTextChangedListener(this)
        signup_textfield_last_name.addTextChangedListener(this)
        signup_textfield_email.addTextChangedListener(this)
        signup_textfield_password.addTextChangedListener(this)

        signup_textfield_password.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // Only the done action submits; returning false for other actions lets the editor
                // handle them normally.
                submitSignUp(this)
                true
            } else {
                false
            }
        }
        signup_button.setOnClickListener {
            Analytics.logButtonPressed("signup", "signup")
            submitSignUp(this)
        }
        signup_button_login.setOnClickListener {
            Analytics.logButtonPressed("signup", "login")
            // Navigates by the action id with no arguments or options; none of the entered text is
            // carried to the login screen.
            findNavController().navigate(R.id.action_signUpFragment_to_loginFragment, null, null)
        }

        signup_textfield_first_name.showSoftKeyboard()
        // Runs once here so the button starts out matching the fields; later changes arrive
        // through onTextChanged.
        updateSignUpButton()
    }

    /**
     * Called on each edit of any watched field and re-evaluates all four.
     */
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        updateSignUpButton()
    }

    /**
     * The two callbacks below are required by TextWatcher and do nothing.
     */
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun afterTextChanged(s: Editable?) {
    }

}
