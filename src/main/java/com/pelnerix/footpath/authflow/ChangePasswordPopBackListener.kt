/*
 * Dialog button handler that leaves the change-password screen by popping the parent fragment's
 * navigation back stack.
 */
package com.pelnerix.footpath.authflow

import android.content.DialogInterface
import androidx.navigation.fragment.findNavController

internal class ChangePasswordPopBackListener(private val parent: ChangePasswordFragment) :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        parent.findNavController().popBackStack()
    }
}
