package com.pelnerix.footpath.ui

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.fragment.app.c
import com.pelnerix.footpath.R
import g.d.a.c.g.b

/**
 * Requires arguments holding a "message" string, as newInstance supplies; otherwise reading
 * message throws.
 */
class ErrorDialogFragment : c() {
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

        override fun onClick(di: DialogInterface, i: Int) {
            when (this.index) {
                0 -> return
                1 -> return
                else -> throw NullPointerException()
            }
        }
    }

    override fun A0(bundle: Bundle?) {
        super.A0(bundle)
        val args = K()
        if (args != null) {
            message = args.getString("message")!!
        }
    }

    override fun S1(bundle: Bundle?): Dialog {
        val builder = b(s1()).C(R.string.error)
        builder.w(message)
        // A custom button takes the n slot and moves dismiss to the l slot; buttonListener is
        // always set together with buttonResId, so the !! holds.
        if (buttonResId != null) {
            builder.l(R.string.button_dismiss, DismissClickListener.cancel)
            builder.n(buttonResId!!, DialogClickAdapter(buttonListener!!))
        } else {
            builder.n(R.string.button_dismiss, DismissClickListener.dismiss)
        }
        val dialog = builder.a()
        return dialog
    }

    /**
     * Must be called before S1 builds the dialog; unlike message, these are not kept in the
     * arguments bundle.
     */
    fun setButton(resId: Int, listener: (DialogInterface, Int) -> Unit) {
        buttonResId = resId
        buttonListener = listener
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        val fragment = X()
        fragment?.U0()
    }

    override fun G0() {
        super.G0()
    }

    companion object {
        fun newInstance(errorMessage: String): ErrorDialogFragment {
            val fragment = ErrorDialogFragment()
            val bundle = Bundle()
            // The key must match the one read in A0.
            bundle.putString("message", errorMessage)
            fragment.y1(bundle)
            return fragment
        }
    }
}
