/*
 * Requests products for the purchase screen. On an error it shows a dialog whose dismiss button
 * finishes the host activity as cancelled; otherwise it refreshes the purchase UI. The loading
 * indicator is hidden in both cases.
 */
package com.pelnerix.footpath.store

import android.app.Activity
import android.view.View
import android.widget.ProgressBar
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.pelnerix.footpath.R

internal suspend fun PurchaseFragment.loadProductsCoroutine() {
    val manager = PurchaseManager.instance
            ?: throw IllegalStateException("PurchaseManager must be initialized")
    val error = manager.requestProducts()
    // Nothing is done if the fragment lost its context or view during the request, because
    // requireContext and requireView would throw.
    if (context != null && view != null) {
        if (error != null) {
            MaterialAlertDialogBuilder(requireContext())
                    .setTitle(R.string.error)
                    .setMessage(error.error)
                    .setPositiveButton(R.string.button_dismiss) { _, _ ->
                        activity?.setResult(Activity.RESULT_CANCELED)
                        activity?.finish()
                    }
                    .show()
        } else {
            updatePurchaseUi()
        }

        requireView().findViewById<ProgressBar>(R.id.purchase_loading_indicator)
                .visibility = View.GONE
    }
}
