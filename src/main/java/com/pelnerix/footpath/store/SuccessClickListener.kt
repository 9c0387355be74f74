/*
 * Handles the success screen buttons by action code. Code 0 either opens AuthActivity for a result
 * or closes the activity, code 1 always closes it, and other codes do nothing.
 */
package com.pelnerix.footpath.store

import android.content.Intent
import android.view.View
import com.pelnerix.footpath.authflow.AuthActivity
import com.pelnerix.footpath.auth.AuthManager

class SuccessClickListener(private val action: Int, private val fragment: PurchaseSuccessFragment) :
  View.OnClickListener {
  override fun onClick(view: View?) {
    when (action) {
      0 -> {
        // If they're already authenticated, we just dismiss the dialog
        if ((AuthManager.instance ?: throw IllegalStateException("AuthManager must be initialized"))
            .isAnonymous
          && (AuthManager.instance ?: throw IllegalStateException("AuthManager must be initialized"))
            .hasAuthToken
        ) {
          // Started through the fragment, so request code 723 returns to
          // PurchaseSuccessFragment.onActivityResult. CLEAR_TOP reuses an AuthActivity already in
          // the task by clearing the activities above it.
          Intent(fragment.requireContext(), AuthActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
          }.also {
            fragment.startActivityForResult(it, 723)
          }
        } else {
          fragment.activity?.finish()
        }
      }
      1 -> {
        fragment.activity?.finish()
      }
    }
  }
}
