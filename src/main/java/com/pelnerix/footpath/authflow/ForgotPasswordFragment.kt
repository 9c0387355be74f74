/*
 * Sends a password reset request for an email address that arrives as a navigation argument and
 * fills in the email field. The reset button is enabled only while the field is not blank, and it
 * is rechecked on every text change. The button and the keyboard's done action both call the
 * companion submit, which passes the field's text to the view model. The view model's loading,
 * success and errorMessage values lock the controls or show the result dialogs.
 */
package com.pelnerix.footpath.authflow

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.pelnerix.footpath.R
import com.pelnerix.footpath.analytics.Analytics
import com.pelnerix.footpath.ui.ErrorDialogFragment
import com.pelnerix.footpath.utils.showSoftKeyboard

class ForgotPasswordFragment : Fragment(), TextWatcher {

  private val viewModel: ForgotPasswordViewModel by viewModels()

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    return inflater.inflate(R.layout.fragment_forgot_password, container, false)
  }

  override fun onResume() {
    super.onResume()

    Analytics.logScreenView(
      "reset-password",
      "ForgotPasswordFragment"
    )
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    val emailView = requireView().findViewById<TextInputEditText>(
      R.id.forgot_password_textfield_email
    )
    // The email passed by the caller, for example from the change password screen, is written into
    // the field before any listener is attached.
    val navArgs = ForgotPasswordArgs.fromBundle(requireArguments())
    emailView.setText(navArgs.email)

    // Only an explicit false enables the button and field; true or null locks them while the
    // request runs.
    viewModel.loading.observe(viewLifecycleOwner) { loading ->
      val isEnabled = loading == false
      requireView().findViewById<MaterialButton>(
        R.id.reset_password_button
      ).isEnabled = isEnabled
      requireView().findViewById<TextInputEditText>(
        R.id.forgot_password_textfield_email
      ).isEnabled = isEnabled
    }

    viewModel.success.observe(viewLifecycleOwner) { success ->
      if (success) {
        MaterialAlertDialogBuilder(requireContext())
          .setTitle(R.string.success)
          .setMessage(R.string.forgot_password_success_message)
          .setPositiveButton(R.string.button_dismiss, ForgotPasswordPopToStartListener(this))
          .show()
        // Reset to false so a reattached observer does not show the success dialog again from the
        // retained value.
        viewModel.success.value = false
      }
    }

    viewModel.errorMessage.observe(viewLifecycleOwner) { errorMessage ->
      errorMessage?.let {
        ErrorDialogFragment.newInstance(errorMessage)
          .show(parentFragmentManager, "error_dialog")

        // Consumed after display so the same message is not shown on the next observation.
        viewModel.errorMessage.value = null
      }
    }

    // Attached after the setText above, so the prefilled email causes no onTextChanged call;
    // updateResetButton at the end covers that initial state.
    requireView().findViewById<TextInputEditText>(
      R.id.forgot_password_textfield_email
    ).addTextChangedListener(this)

    requireView().findViewById<TextInputEditText>(
      R.id.forgot_password_textfield_email
    ).setOnEditorActionListener { _, actionId, _ ->
      if (actionId == EditorInfo.IME_ACTION_DONE) {
        submit(this@ForgotPasswordFragment)
        true
      } else {
        false
      }
    }

    requireView().findViewById<MaterialButton>(
      R.id.reset_password_button
    ).apply {
      setOnClickListener {
        Analytics.logButtonPressed(
          "reset-password",
          "reset-password"
        )
        submit(this@ForgotPasswordFragment)
      }
    }

    requireView().findViewById<TextInputEditText>(
      R.id.forgot_password_textfield_email
    ).apply {
      showSoftKeyboard()
    }

    // Sets the first button state from the prefilled text: a prefilled address enables it, and an
    // empty one leaves it off.
    updateResetButton()
  }

  override fun afterTextChanged(s: Editable?) {}

  override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

  override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    updateResetButton()
  }

  /**
   * Enables the button only when the email field holds at least one non-whitespace character; no
   * address format is checked here.
   */
  private fun updateResetButton() {
    requireView().findViewById<MaterialButton>(
      R.id.reset_password_button
    ).isEnabled =
      !requireView().findViewById<TextInputEditText>(
        R.id.forgot_password_textfield_email
      ).text.isNullOrBlank()
  }

  companion object {
    /**
     * Reads the field text as it is, with no trimming, and passes it to the view model's
     * resetPassword.
     */
    fun submit(fragment: ForgotPasswordFragment) {
      val emailTextField = fragment.requireView().findViewById<TextInputEditText>(
        R.id.forgot_password_textfield_email
      )
      val email = emailTextField.text.toString()

      val viewModel = fragment.viewModel
      viewModel.resetPassword(
        email
      )
    }
  }
}
