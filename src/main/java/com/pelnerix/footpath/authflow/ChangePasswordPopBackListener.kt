package com.pelnerix.footpath.authflow

import android.content.DialogInterface
import androidx.navigation.fragment.findNavController

/**
 * Leaves the change-password screen when the dialog button is clicked, by popping the back stack.
 */
private class ChangePasswordPopBackListener(private val parent: ChangePasswordFragment.DialogHandler) :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        parent.fragment.findNavController().popBackStack()
    }
}
