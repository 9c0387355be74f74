package com.pelnerix.footpath.ui

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.pelnerix.footpath.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * Requires arguments holding a "message" string, as newInstance supplies; otherwise reading
 * message throws.
 */
class ErrorDialogFragment : DialogFragment() {
    private lateinit var message: String
    private var buttonResId: Int? = null
    private var buttonListener: ((DialogInterface, Int) -> Unit)? = null

    /**
     * Has only two instances, neither of which does anything on click, so the throwing branch is
     * never reached.
     */
    private class DismissClickListener private constructor(private val index: Int) : DialogInterface.OnClickListener {
        companion object {
            val cancel = DismissClickListener(0)
            val dismiss = DismissClickListener(1)
        }

        override fun onClick(dialog: DialogInterface, which: Int) {
            when (this.index) {
                0 -> return
                1 -> return
                else -> throw NullPointerException()
            }
        }
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        val args = arguments
        if (args != null) {
            message = args.getString("message")!!
        }
    }

    override fun onCreateDialog(bundle: Bundle?): Dialog {
        val builder = MaterialAlertDialogBuilder(requireContext()).setTitle(R.string.error)
        builder.setMessage(message)
        // A custom button takes the positive slot and moves dismiss to the negative slot; buttonListener is
        // always set together with buttonResId, so the !! holds.
        if (buttonResId != null) {
            builder.setNegativeButton(R.string.button_dismiss, DismissClickListener.cancel)
            builder.setPositiveButton(buttonResId!!, DialogClickAdapter(buttonListener!!))
        } else {
            builder.setPositiveButton(R.string.button_dismiss, DismissClickListener.dismiss)
        }
        return builder.create()
    }

    /**
     * Must be called before onCreateDialog builds the dialog; unlike message, these are not kept in the
     * arguments bundle.
     */
    fun setButton(resId: Int, listener: (DialogInterface, Int) -> Unit) {
        buttonResId = resId
        buttonListener = listener
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        val fragment = targetFragment
        fragment?.onResume()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        fun newInstance(errorMessage: String): ErrorDialogFragment {
            val fragment = ErrorDialogFragment()
            val bundle = Bundle()
            // The key must match the one read in onCreate.
            bundle.putString("message", errorMessage)
            fragment.arguments = bundle
            return fragment
        }
    }
}
