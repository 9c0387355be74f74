/*
 * Lets a signed-in user change their password by entering the current password and the new one
 * twice. Each keystroke in any of the three fields rechecks the form and turns the save button on
 * or off. The save button and the keyboard's done action on the confirm field both go through the
 * companion submit, which checks the form again and hands the current and new passwords to the
 * view model. The view model's loading, success and errorMessage values drive the UI back: they
 * turn the controls off, show a success dialog or show an error dialog.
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
import androidx.navigation.fragment.findNavController
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.pelnerix.footpath.R
import com.pelnerix.footpath.analytics.Analytics
import com.pelnerix.footpath.auth.AuthManager
import com.pelnerix.footpath.ui.ErrorDialogFragment
import com.pelnerix.footpath.utils.hideKeyboard

/**
 * Registered as the TextWatcher on all three password fields, so one onTextChanged serves every
 * field.
 */
class ChangePasswordFragment : Fragment(), TextWatcher {

  private val viewModel: ChangePasswordViewModel by viewModels()

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    return inflater.inflate(R.layout.fragment_change_password, container, false)
  }

  /**
   * The view can already be gone at this point, hence the safe call; the keyboard is closed so it
   * does not stay open over the next screen.
   */
  override fun onPause() {
    super.onPause()

    view?.hideKeyboard()
  }

  override fun onResume() {
    super.onResume()

    Analytics.logScreenView(
      "change-password",
      "ChangePasswordFragment"
    )
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    // Only an explicit false enables the controls, so a true or null loading value locks the save
    // button and all three fields.
    viewModel.loading.observe(viewLifecycleOwner) { loading ->
      val isEnabled = loading == false
      requireView().findViewById<MaterialButton>(
        R.id.change_password_button_save
      ).isEnabled = isEnabled
      requireView().findViewById<TextInputEditText>(
        R.id.change_password_textfield_current_password
      ).isEnabled = isEnabled
      requireView().findViewById<TextInputEditText>(
        R.id.change_password_textfield_new_password
      ).isEnabled = isEnabled
      requireView().findViewById<TextInputEditText>(
        R.id.change_password_textfield_confirm_password
      ).isEnabled = isEnabled
    }

    viewModel.success.observe(viewLifecycleOwner) { success ->
      if (success) {
        MaterialAlertDialogBuilder(requireContext())
          .setTitle(R.string.success)
          .setMessage(R.string.change_password_success_message)
          .setPositiveButton(
            R.string.button_dismiss,
            ChangePasswordPopBackListener(this@ChangePasswordFragment)
          )
          .show()
        // LiveData gives its last value again to a new observer, for example after the view is
        // recreated; resetting to false keeps the dialog from being shown twice.
        viewModel.success.value = false
      }
    }

    viewModel.errorMessage.observe(viewLifecycleOwner) { errorMessage ->
      errorMessage?.let {
        ErrorDialogFragment.newInstance(errorMessage)
          .show(parentFragmentManager, "error_dialog")

        // Cleared after showing so the same error is not shown again when the observer reattaches.
        viewModel.errorMessage.value = null
      }
    }

    val currentPasswordView = requireView().findViewById<TextInputEditText>(
      R.id.change_password_textfield_current_password
    )
    currentPasswordView.addTextChangedListener(this)

    val newPasswordView = requireView().findViewById<TextInputEditText>(
      R.id.change_password_textfield_new_password
    )
    newPasswordView.addTextChangedListener(this)

    val confirmPasswordView = requireView().findViewById<TextInputEditText>(
      R.id.change_password_textfield_confirm_password
    )
    confirmPasswordView.addTextChangedListener(this)
    // Returning true consumes the done action so the keyboard does not handle it further; other
    // actions fall through.
    confirmPasswordView.setOnEditorActionListener { _, actionId, _ ->
      if (actionId == EditorInfo.IME_ACTION_DONE) {
        // This path skips the save button, so it can fire while the button is disabled; submit's
        // own validity check covers that case.
        submit(this@ChangePasswordFragment)
        true
      } else {
        false
      }
    }

    requireView().findViewById<MaterialButton>(
      R.id.change_password_button_save
    ).apply {
      setOnClickListener {
        Analytics.logButtonPressed(
          "change-password",
          "save"
        )
        submit(this@ChangePasswordFragment)
      }
    }

    requireView().findViewById<MaterialButton>(
      R.id.change_password_button_forgot
    ).apply {
      setOnClickListener {
        Analytics.logButtonPressed(
          "change-password",
          "forgot-password"
        )
        // Needs the signed-in account's email to prefill the reset form, so a missing AuthManager
        // throws instead of navigating.
        val authManager = AuthManager.instance
          ?: throw IllegalStateException("AuthManager must be initialized")
        val action =
          ChangePasswordFragmentDirections.actionChangePasswordFragmentToForgotPasswordFragment(
            authManager.email
          )
        findNavController().navigate(action)
      }
    }

    // No text change fires when the view is first built, so the initial button state is set here;
    // with empty fields it starts off.
    requireView().findViewById<MaterialButton>(
      R.id.change_password_button_save
    ).isEnabled = isFormValid()
  }

  companion object {
    /**
     * Declared in the companion but inside the class, so it can read the fragment's private
     * viewModel and isFormValid.
     */
    fun submit(fragment: ChangePasswordFragment) {
      if (!fragment.isFormValid()) {
        return
      }

      val currentPasswordTextField =
        fragment.requireView().findViewById<TextInputEditText>(
          R.id.change_password_textfield_current_password
        )
      val currentPassword = currentPasswordTextField.text.toString()
      val newPasswordTextField =
        fragment.requireView().findViewById<TextInputEditText>(
          R.id.change_password_textfield_new_password
        )
      val newPassword = newPasswordTextField.text.toString()

      val confirmPasswordTextField =
        fragment.requireView().findViewById<TextInputEditText>(
          R.id.change_password_textfield_confirm_password
        )
      val confirmPassword = confirmPasswordTextField.text.toString()

      val viewModel = fragment.viewModel
      // Only the current and new passwords are sent; a match with the confirm field was already
      // required by isFormValid.
      viewModel.changePassword(
        currentPassword,
        newPassword
      )
    }
  }

  override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    requireView().findViewById<MaterialButton>(
      R.id.change_password_button_save
    ).isEnabled = isFormValid()
  }

  /**
   * Returns false if any field is null or blank, for example "   ", and otherwise compares the new
   * and confirm text exactly with no trimming: "abc" and "abc " are both non-blank but unequal, so
   * the result is false.
   */
  private fun isFormValid(): Boolean {
    val currentPasswordTextField =
      requireView().findViewById<TextInputEditText>(
        R.id.change_password_textfield_current_password
      )
    if (currentPasswordTextField.text.isNullOrBlank()) {
      return false
    }

    val newPasswordTextField =
      requireView().findViewById<TextInputEditText>(
        R.id.change_password_textfield_new_password
      )
    if (newPasswordTextField.text.isNullOrBlank()) {
      return false
    }

    val confirmPasswordTextField =
      requireView().findViewById<TextInputEditText>(
        R.id.change_password_textfield_confirm_password
      )
    if (confirmPasswordTextField.text.isNullOrBlank()) {
      return false
    }

    val newPassword =
      requireView().findViewById<TextInputEditText>(
        R.id.change_password_textfield_new_password
      )
        .text.toString()
    val confirmPassword =
      requireView().findViewById<TextInputEditText>(
        R.id.change_password_textfield_confirm_password
      )
        .text.toString()
    return newPassword == confirmPassword
  }

  override fun afterTextChanged(s: Editable?) {}

  override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
}
