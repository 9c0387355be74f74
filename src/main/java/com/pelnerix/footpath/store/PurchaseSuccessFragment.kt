/*
 * Shows the purchase confirmation. The join date from PurchaseManager's elite status fills the
 * subtitle, and the main button reads either create account or continue depending on AuthManager.
 * The main button and the hidden dismiss button pass action codes 0 and 1 to SuccessClickListener.
 * That listener may start the auth flow, whose result comes back through onActivityResult.
 */
package com.pelnerix.footpath.store

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.pelnerix.footpath.R
import com.pelnerix.footpath.analytics.Analytics
import com.pelnerix.footpath.auth.AuthManager
import java.text.DateFormat

class PurchaseSuccessFragment : Fragment() {
  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?,
  ): View? {
    // Inflate the layout for this fragment
    return inflater.inflate(R.layout.fragment_purchase_success, container, false)
  }

  override fun onDestroyView() {
    super.onDestroyView()
  }

  override fun onResume() {
    super.onResume()

    Analytics.logScreenView("purchase-success", "PurchaseSuccessFragment")
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    val joinDate =
      (PurchaseManager.instance ?: throw IllegalStateException("PurchaseManager must be initialized"))
        .eliteStatus?.joinedAt
    // The subtitle is shown only when a join date exists.
    requireView().findViewById<TextView>(R.id.purchase_success_subtitle).visibility =
      joinDate?.let { View.VISIBLE } ?: View.GONE
    if (joinDate != null) {
      // Formats with the device's default locale and date style.
      val instance = DateFormat.getDateInstance()
      requireView().findViewById<TextView>(R.id.purchase_success_subtitle).text =
        getString(R.string.purchase_success_subtitle, instance.format(joinDate))
    }

    requireView().findViewById<TextView>(R.id.purchase_success_text).text =
      getString(R.string.purchase_success_text)

    // Uses the same anonymous-with-token test that SuccessClickListener uses to decide whether to
    // start the auth flow, so the label matches what the click does.
    if ((AuthManager.instance ?: throw IllegalStateException("AuthManager must be initialized")).isAnonymous
      && (AuthManager.instance ?: throw IllegalStateException("AuthManager must be initialized")).hasAuthToken
    ) {
      requireView().findViewById<Button>(R.id.purchase_success_button).text =
        getString(R.string.purchase_success_button_create_account)
    } else {
      requireView().findViewById<Button>(R.id.purchase_success_button).text =
        getString(R.string.purchase_success_button_continue)
    }

    // Stays hidden until the auth flow returns cancelled.
    requireView().findViewById<Button>(R.id.purchase_success_dismiss_button).visibility =
      View.GONE

    requireView().findViewById<Button>(R.id.purchase_success_button).setOnClickListener(
      SuccessClickListener(
        0,
        this
      )
    )

    requireView().findViewById<Button>(R.id.purchase_success_dismiss_button)
      .setOnClickListener(
        SuccessClickListener(
          1,
          this
        )
      )
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    // Checked for any request code. A cancelled result reveals the dismiss button, an OK result
    // closes the activity, and any other code changes nothing.
    if (resultCode == Activity.RESULT_CANCELED) {
      // Just show them a dismiss button to continue
      requireView().findViewById<Button>(R.id.purchase_success_dismiss_button).visibility =
        View.VISIBLE
    }

    if (resultCode == Activity.RESULT_OK) {
      activity?.finish()
    }
  }
}
